/*
 * Serializable puzzle definition whose prompt and hint fields use snake_case JSON keys.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input must supply answer, prompt_key and next; other fields take their defaults.
 */
@Serializable
data class Puzzle(
    val answer: String,
    @SerialName("prompt_key") val promptKey: String,
    /** Ordered hint keys. */
    @SerialName("hint_keys") val hintKeys: List<String> = emptyList(),
    @SerialName("hint_after") val hintAfter: Int = 2,
    val next: String,
    val actions: List<Action> = emptyList(),
)
