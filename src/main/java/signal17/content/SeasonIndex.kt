package signal17.content

import kotlinx.serialization.Serializable

/**
 * Private to this file; episode entries are plain strings.
 */
@Serializable
private data class SeasonIndex(val episodes: List<String>)
