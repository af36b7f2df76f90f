/*
 * Serializable question record; "text_key" fills textKey, and missing options decode as an empty
 * list.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Question(
    val id: String,
    @SerialName("text_key") val textKey: String,
    val options: List<String> = emptyList(),
)
