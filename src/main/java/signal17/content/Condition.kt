package signal17.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Very small boolean expression tree: an operator with optional operands
 * and nested sub-conditions in [of].
 */
@Serializable
data class Condition(
    val op: String,
    val path: String? = null,
    val id: String? = null,
    val value: JsonElement? = null,
    val of: List<Condition> = emptyList()
)
