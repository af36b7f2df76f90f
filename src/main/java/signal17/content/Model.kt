package signal17.content

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Looks up [key]; a missing entry shows the key itself in angle brackets. */
fun Map<String, String>.text(key: String): String = this[key] ?: "⟨$key⟩"

/**
 * Null for a missing element, object or array; a JSON null yields JsonNull, not null.
 */
val JsonElement?.asPrimitive: JsonPrimitive?
    get() = this as? JsonPrimitive
