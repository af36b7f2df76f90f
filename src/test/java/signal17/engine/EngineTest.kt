/*
 * Exercises Engine on the fixture season. It covers conditions, actions and their errors,
 * choosing, puzzle attempts and hints, endings, and moving to episode two. Every test starts from
 * engine.start() at scene a. solved chooses go and then answers the puzzle, which reaches end
 * scene c and completes episode one with marta's trust at 2.
 */
package signal17.engine

import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import signal17.content.Action
import signal17.content.Condition
import signal17.content.ContentJson
import signal17.content.Fixture

class EngineTest {
    private val engine = Engine(Fixture.season)
    private val start = engine.start()
    /**
     * "A1" is accepted for the answer "a-1"; " a-1!" below also passes. Case, spaces, the hyphen
     * and the "!" do not stop a match.
     */
    private val solved get() = engine.solve(engine.choose(start, "go"), "A1")

    @Test
    fun conditions() {
        // This state holds E, marta's trust is 1 and episode one is complete; clue_017B is still
        // unset.
        val state = start.copy(evidence = listOf("E"), trust = mapOf("marta" to 1), completed = listOf("one"))
        fun holds(json: String) = engine.evaluate(ContentJson.decodeFromString(Condition.serializer(), json), state)
        val yes = """{"op":"has_evidence","id":"E"}"""
        val no = """{"op":"fact","path":"facts.clue_017B"}"""
        assertTrue(holds(yes))
        assertFalse(holds(no))
        // No fixture action sets body_conclusion, yet it compares equal to "none" in this state.
        assertTrue(holds("""{"op":"fact","path":"facts.body_conclusion","value":"none"}"""))
        assertTrue(holds("""{"op":"trust_gte","id":"marta","value":1}"""))
        assertFalse(holds("""{"op":"trust_gte","id":"marta","value":2}"""))
        assertTrue(holds("""{"op":"episode_complete","id":"one"}"""))
        assertFalse(holds("""{"op":"episode_complete","id":"two"}"""))
        // all fails when any part is false, any holds when one part is true, and not negates its
        // single entry.
        assertFalse(holds("""{"op":"all","of":[$yes,$no]}"""))
        assertTrue(holds("""{"op":"any","of":[$no,$yes]}"""))
        assertTrue(holds("""{"op":"not","of":[$no]}"""))
        assertThrows(EngineException::class.java) { holds("""{"op":"maybe"}""") }
        // An unknown op throws, and so does trust_gte without a value.
        assertThrows(EngineException::class.java) { holds("""{"op":"trust_gte","id":"marta"}""") }
    }

    @Test
    fun actionsAndTheirErrors() {
        // The fold applies the actions in order: marta's trust goes 0+2-3 = -1. The repeated note
        // and evidence are each stored once.
        val state = listOf(
            Action("set", "facts.clue_017B", JsonPrimitive(true)),
            Action("add", "trust.marta", JsonPrimitive(2)),
            Action("add", "trust.marta", JsonPrimitive(-3)),
            Action("note", id = "n"), Action("note", id = "n"),
            Action("evidence", id = "E"), Action("evidence", id = "E"),
        ).fold(start, engine::apply)
        assertEquals(JsonPrimitive(true), state.fact("clue_017B"))
        assertEquals(-1, state.trust["marta"])
        assertEquals(listOf("n"), state.notes)
        assertEquals(listOf("E"), state.evidence)
        // Each action throws: set with no value, a path without facts., a non-numeric add, an
        // empty id after trust., note or evidence with no id, and an unknown op.
        for (bad in listOf(
            Action("set", "facts.clue_017B"), Action("set", "clue_017B", JsonPrimitive(true)),
            Action("add", "trust.marta", JsonPrimitive("a lot")), Action("add", "trust.", JsonPrimitive(1)),
            Action("note"), Action("evidence"), Action("jump"),
        )) assertThrows(bad.toString(), EngineException::class.java) { engine.apply(start, bad) }
    }

    @Test
    fun chooseRefusesAnUnavailableChoiceAndRunsTheActionsOfAnAvailableOne() {
        // hid is hidden at the start because E is not held yet.
        assertEquals(listOf("go"), engine.availableChoices(start).map { it.id })
        assertThrows(EngineException::class.java) { engine.choose(start, "hid") }
        val next = engine.choose(start, "go")
        // history lists every scene entered, and choices lists the ids taken.
        assertEquals(listOf("a", "b"), next.history)
        assertEquals(listOf("go"), next.choices)
        assertEquals(2, next.trust["marta"])
        // Back at a after go, E is held, so hid is offered too.
        assertEquals(listOf("go", "hid"), engine.availableChoices(next.copy(sceneId = "a")).map { it.id })
    }

    @Test
    fun solveCountsAttemptsAndOpensHints() {
        var state = engine.choose(start, "go")
        // Scene a has no puzzle, so solve throws there.
        assertThrows(EngineException::class.java) { engine.solve(start, "a1") }
        state = engine.solve(state, "b2")
        assertEquals("b", state.sceneId)
        // A wrong answer keeps the state in b and counts one attempt.
        assertEquals(1, engine.attempts(state))
        assertEquals(emptyList<String>(), engine.hints(state))
        state = engine.solve(state, "b2")
        // With hint_after 2, two wrong answers open h1 and four open both hints.
        assertEquals(listOf("h1"), engine.hints(state))
        state = engine.solve(engine.solve(state, "b2"), "b2")
        assertEquals(listOf("h1", "h2"), engine.hints(state))
        state = engine.solve(state, " a-1!")
        assertEquals("c", state.sceneId)
        // Solving is logged as "b:solved", and entering end scene c marks episode one completed.
        assertEquals(listOf("go", "b:solved"), state.choices)
        assertEquals(listOf("one"), state.completed)
    }

    @Test
    fun endingsAreTriedInOrder() {
        // Endings are tried in order: trust 2 meets win, and trust 1 falls through to lose, which
        // has no condition.
        assertEquals("win", engine.ending(solved)?.titleKey)
        assertEquals("lose", engine.ending(solved.copy(trust = mapOf("marta" to 1)))?.titleKey)
    }

    @Test
    fun startEpisodeRefusesAnUnfinishedPreviousEpisode() {
        // Before episode one is complete there is no next episode, and startEpisode throws.
        assertEquals(null, engine.nextEpisode(start))
        assertThrows(EngineException::class.java) { engine.startEpisode(start, Fixture.two) }
        assertEquals(Fixture.two, engine.nextEpisode(solved))
        val next = engine.startEpisode(solved, Fixture.two)
        assertEquals(2, next.episode)
        // Episode two starts at its own start scene d.
        assertEquals("d", next.sceneId)
    }
}
