/*
 * Note categories, each read and written under its lowercase serial name, e.g. "fact".
 */
package signal17.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NoteKind {
    @SerialName("fact") FACT,
    @SerialName("hypothesis") HYPOTHESIS,
    @SerialName("question") QUESTION,
}
