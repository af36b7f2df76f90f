/*
 * Serializable ending read from title_key and text_key, with an optional condition defaulting to
 * null.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Ending(
    @SerialName("title_key") val titleKey: String,
    @SerialName("text_key") val textKey: String,
    val condition: Condition? = null,
)
