/*
 * Serializable record pairing a note's string id with its NoteKind.
 */
package signal17.content

import kotlinx.serialization.Serializable

@Serializable
data class NoteDef(
    val id: String,
    val kind: NoteKind,
)
