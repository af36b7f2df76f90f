/*
 * Provides a two-episode season for the engine and validator tests. In episode one, scene a leads
 * to scene b, where a puzzle must be solved before the end scene c. Episode two is a single end
 * scene. strings holds every key the content names.
 */
package signal17.content

/** A small two-episode season for the rules' tests, and every string it names. */
object Fixture {
    /**
     * Every scene carries this same text beat from marta, using the string key k.
     */
    private const val BEAT = """{"thread":"marta","from":"marta","kind":"text","text_key":"k"}"""

    /**
     * The choice go sets clue_017B, adds 2 to marta's trust and grants note n and evidence E. The
     * choice hid needs E. Scene b's puzzle expects "a-1" and opens hints after 2 wrong tries. The
     * ending win needs trust of at least 2; lose has no condition.
     */
    val one = parseEpisode(
        """{"id":"one","number":1,"title_key":"k","start":"a",
        "contacts":[{"id":"marta","name_key":"k","initials":"M","color":"FF000000"}],
        "evidence":["E"],"notes":[{"id":"n","kind":"fact"}],
        "scenes":[
          {"id":"a","clock":"1","focus":"marta","beats":[$BEAT],"choices":[
            {"id":"go","label_key":"k","next":"b","actions":[
              {"op":"set","path":"facts.clue_017B","value":true},{"op":"add","path":"trust.marta","value":2},
              {"op":"note","id":"n"},{"op":"evidence","id":"E"}]},
            {"id":"hid","label_key":"k","next":"b","condition":{"op":"has_evidence","id":"E"}}]},
          {"id":"b","clock":"1","focus":"marta","beats":[$BEAT],
            "puzzle":{"answer":"a-1","prompt_key":"k","hint_keys":["h1","h2"],"hint_after":2,"next":"c"}},
          {"id":"c","clock":"1","focus":"marta","beats":[$BEAT],"end":true}],
        "endings":[{"title_key":"win","text_key":"k","condition":{"op":"trust_gte","id":"marta","value":2}},
          {"title_key":"lose","text_key":"k"}]}"""
    )

    val two = parseEpisode(
        """{"id":"two","number":2,"title_key":"k","start":"d","contacts":[],
        "scenes":[{"id":"d","clock":"1","focus":"marta","beats":[$BEAT],"end":true}],
        "endings":[{"title_key":"k","text_key":"k"}]}"""
    )

    val season = Season(listOf(one, two))

    /**
     * Values are empty because the validator only checks that each key is present.
     */
    val strings = listOf("k", "h1", "h2", "win", "lose", "evidence.E.title", "evidence.E.desc", "note.n")
        .associateWith { "" }
}
