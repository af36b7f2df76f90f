/*
 * Serializable pair of keys read from "label_key" and "value_key", both required when decoding.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Row(
    @SerialName("label_key") val labelKey: String,
    @SerialName("value_key") val valueKey: String,
)
