/*
 * Lists the kinds of beat; kotlinx.serialization reads and writes each one as the lowercase name
 * in its SerialName, not the constant's name.
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BeatKind {
    /**
     * Decoding any kind string that is not one of these names fails with a SerializationException.
     */
    @SerialName("text") TEXT,
    @SerialName("voice") VOICE,
    @SerialName("video") VIDEO,
    @SerialName("call") CALL,
    @SerialName("image") IMAGE,
    @SerialName("file") FILE,
    @SerialName("system") SYSTEM,
    @SerialName("news") NEWS,
    @SerialName("narration") NARRATION,
}
