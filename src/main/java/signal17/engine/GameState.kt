package signal17.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Immutable, serializable snapshot of game progress: changes are made by copying it, and the
 * defaults give a fresh state with zero trust and the initial fact values.
 */
@Serializable
data class GameState(
    val version: Int = VERSION,
    val episode: Int,
    val sceneId: String,
    val trust: Map<String, Int> = INITIAL_TRUST,
    val evidence: List<String> = emptyList(),
    val facts: Map<String, JsonElement> = INITIAL_FACTS,
    val notes: List<String> = emptyList(),
    val history: List<String> = emptyList(),
    val choices: List<String> = emptyList(),
    val completed: List<String> = emptyList(),
    val attempts: Map<String, Int> = emptyMap(),
) {
    /**
     * Falls back to the initial value and then to JsonNull, so a state whose facts map lacks a key
     * still reads a default. With empty facts, fact("clue_017B") gives false, and an unknown name
     * gives JsonNull, the same as the initial "sabotage_prevented".
     */
    fun fact(name: String): JsonElement = facts[name] ?: INITIAL_FACTS[name] ?: JsonNull

    companion object {
        const val VERSION = 1
        /**
         * Each listed name starts at trust 0.
         */
        val INITIAL_TRUST = listOf("marta", "oscar", "eva", "liya", "kirill", "dana", "mira", "thomas")
            .associateWith { 0 }
        /**
         * Each listed flag starts false; the two added entries make facts mixed-type: one starts
         * null, one starts as the string "none".
         */
        val INITIAL_FACTS: Map<String, JsonElement> = listOf(
            "archive_shared_with_marta",
            "archive_shared_with_police",
            "archive_kept_private",
            "clue_017B",
            "police_case_opened",
            "player_exposed",
            "eva_identity_leaked",
            "audio_thomas_verified_fake",
            "nina_murder_proven",
            "roman_order_proven",
            "protocol_leaked",
            "told_police_about_marta",
            "lied_to_police",
            "part_b_opened",
            "dana_told_archive",
            "suspicions_public",
            "investigation_quiet",
            "public_post_verified",
        ).associateWith<String, JsonElement> { JsonPrimitive(false) } +
            ("sabotage_prevented" to JsonNull) +
            ("body_conclusion" to JsonPrimitive("none"))
    }
}
