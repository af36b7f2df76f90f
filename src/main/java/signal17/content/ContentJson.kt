/*
 * Defines two JSON configurations and the parsers that decode episodes, string maps and season
 * episode lists with the strict one.
 */
package signal17.content

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

val ContentJson: Json = Json {
    // Strict: an unrecognized key makes decoding fail.
    ignoreUnknownKeys = false
    encodeDefaults = true
}

val saveJson: Json = Json {
    // Lenient for saves, so extra keys are skipped.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun parseEpisode(text: String): Episode = ContentJson.decodeFromString(Episode.serializer(), text)

fun parseStrings(text: String): Map<String, String> =
    ContentJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), text)

fun parseSeasonIndex(text: String): List<String> =
    ContentJson.decodeFromString(SeasonIndex.serializer(), text).episodes
