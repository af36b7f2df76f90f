/*
 * Holds one serializable choice, with a label key, a next target, actions and an optional
 * condition.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The label key is read from the JSON field label_key; missing actions default to an empty list
 * and a missing condition to null.
 */
@Serializable
data class Choice(
    val id: String,
    @SerialName("label_key") val labelKey: String,
    val next: String,
    val actions: List<Action> = emptyList(),
    val condition: Condition? = null
)
