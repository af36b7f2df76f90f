package signal17.content

import kotlinx.serialization.Serializable

/**
 * Episode entries are plain strings.
 */
@Serializable
data class SeasonIndex(val episodes: List<String>)
