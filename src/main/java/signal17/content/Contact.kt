/*
 * Serializable contact read from JSON, with name_key mapped to nameKey; system and avatar are
 * optional.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val id: String,
    @SerialName("name_key") val nameKey: String,
    val initials: String,
    val color: String,
    val system: Boolean = false,
    val avatar: String? = null,
)
