/*
 * Describes one episode's content as a serializable record that kotlinx.serialization can decode.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding; evidence, notes, endings and survey
 * default to empty lists, and introKey defaults to null.
 */
@Serializable
data class Episode(
    val id: String,
    val number: Int,
    @SerialName("title_key")
    val titleKey: String,
    val start: String,
    val contacts: List<Contact>,
    val evidence: List<String> = emptyList(),
    val notes: List<NoteDef> = emptyList(),
    val scenes: List<Scene>,
    @SerialName("intro_key")
    val introKey: String? = null,
    val endings: List<Ending> = emptyList(),
    val survey: List<Question> = emptyList(),
)
