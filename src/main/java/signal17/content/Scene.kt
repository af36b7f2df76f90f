/*
 * Serializable scene record holding beats, choices, entry actions, end and irreversible flags, and
 * an optional puzzle.
 */
package signal17.content

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then become empty lists, false or null.
 */
@Serializable
data class Scene(
    val id: String,
    val clock: String,
    val focus: String,
    val beats: List<Beat>,
    val choices: List<Choice> = emptyList(),
    val enter: List<Action> = emptyList(),
    val irreversible: Boolean = false,
    val end: Boolean = false,
    val puzzle: Puzzle? = null
)
