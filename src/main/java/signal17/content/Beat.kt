package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One beat of story content; [textKey] is the key of its text.
 */
@Serializable
data class Beat(
    val thread: String,
    val from: String,
    val kind: BeatKind,
    @SerialName("text_key") val textKey: String,
    val duration: String? = null,
    val rows: List<Row> = emptyList(),
    val image: String? = null,
    val video: String? = null,
)
