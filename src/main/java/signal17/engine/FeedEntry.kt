package signal17.engine

import signal17.content.Beat

/**
 * One entry in the phone's feed. [key] combines the scene id and the index.
 */
data class FeedEntry(
    val sceneId: String,
    val index: Int,
    val clock: String,
    val beat: Beat,
) {
    /**
     * Recomputed on every read; two entries with the same scene id and index share a key.
     */
    val key: String get() = "$sceneId#$index"
}
