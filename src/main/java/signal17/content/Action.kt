/*
 * Holds one serializable action: a required op string plus an optional path, JSON value and id.
 */
package signal17.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When decoding, only op must be present; missing fields default to null.
 */
@Serializable
data class Action(
    val op: String,
    val path: String? = null,
    val value: JsonElement? = null,
    val id: String? = null,
)
