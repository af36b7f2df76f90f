/*
 * Merges a season's episodes into flat lists of contacts, evidence, notes and scenes, and finds an
 * episode by scene, by id, or by what follows it.
 */
package signal17.content

data class Season(val episodes: List<Episode>) {
    /**
     * When ids repeat, distinctBy keeps the first occurrence in episode order.
     */
    val contacts: List<Contact> = episodes.flatMap { e -> e.contacts }.distinctBy { c -> c.id }
    val evidence: List<String> = episodes.flatMap { e -> e.evidence }.distinct()
    val notes: List<NoteDef> = episodes.flatMap { e -> e.notes }.distinctBy { n -> n.id }
    val scenes: List<Scene> = episodes.flatMap { e -> e.scenes }

    private val episodeOfScene: Map<String, Episode> =
        episodes.flatMap { e -> e.scenes.map { s -> s.id to e } }.toMap()

    fun episodeOf(sceneId: String): Episode =
        checkNotNull(episodeOfScene[sceneId]) { "Сцена $sceneId вне сезона" }

    fun episode(id: String): Episode = episodes.first { it.id == id }

    /**
     * After the last episode the index runs past the end, so getOrNull returns null.
     */
    fun next(after: Episode): Episode? = episodes.getOrNull(episodes.indexOf(after) + 1)
}
