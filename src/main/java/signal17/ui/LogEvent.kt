package signal17.ui

import kotlinx.serialization.Serializable

/**
 * One analytics record. Pure data: no platform code.
 */
@Serializable
data class LogEvent(
    val t: Long,
    val run: Int,
    val type: String,
    val scene: String? = null,
    val value: String? = null,
)
