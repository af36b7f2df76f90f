/*
 * Runs Validator.validate on the fixture season with one part of episode one changed per case.
 * Each case compares the exact list of error messages. The helpers rebuild copies of the episode,
 * so Fixture itself is never changed.
 */
package signal17.content

import org.junit.Assert.assertEquals
import org.junit.Test

class ValidatorTest {
    /**
     * Replaces only the scene with this id; every other scene is kept as it was.
     */
    private fun Episode.scene(id: String, change: (Scene) -> Scene) =
        copy(scenes = scenes.map { if (it.id == id) change(it) else it })

    /**
     * Edits only the choice go in scene a.
     */
    private fun Episode.choice(change: (Choice) -> Choice) =
        scene("a") { s -> s.copy(choices = s.choices.map { if (it.id == "go") change(it) else it }) }

    /**
     * Episode two is always included, so cross-episode jumps and lookups by id can be checked.
     */
    private fun errors(one: Episode, strings: Map<String, String> = Fixture.strings) =
        Validator.validate(Season(listOf(one, Fixture.two)), strings)

    @Test
    fun soundContentHasNoErrors() {
        assertEquals(emptyList<String>(), errors(Fixture.one))
    }

    @Test
    fun duplicateIdsAndMissingStrings() {
        // A second note declared with the existing id n is reported once, as a duplicate.
        val twice = Fixture.one.copy(notes = Fixture.one.notes + NoteDef("n", NoteKind.QUESTION))
        assertEquals(listOf("Заметка n объявлен(а) дважды"), errors(twice))
        // The choice label now uses win, which is removed from the strings. The check therefore
        // reports it both for the choice and for the ending title. Sorting makes the comparison
        // ignore the order of the errors.
        assertEquals(listOf("Сцена a/go: нет строки «win»", "Эпизод one итог: нет строки «win»").sorted(),
            errors(Fixture.one.choice { it.copy(labelKey = "win") }, Fixture.strings - "win").sorted())
    }

    @Test
    fun transitions() {
        assertEquals(listOf("Сцена a/go: переход в несуществующую zz"), errors(Fixture.one.choice { it.copy(next = "zz") }))
        // d exists, but only in episode two, so it gets its own message rather than the
        // unknown-scene one.
        assertEquals(listOf("Сцена a/go: переход в другой эпизод"), errors(Fixture.one.choice { it.copy(next = "d") }))
        // Without its puzzle, scene b has no way forward and is not an end. That makes b a dead
        // end and leaves c unreachable.
        assertEquals(listOf("Сцена b: тупик — нет выборов и не конец", "Сцена c недостижима"),
            errors(Fixture.one.scene("b") { it.copy(puzzle = null) }))
        // Pointing the puzzle back to a makes the loop a→b→a, so both the cycle and the
        // now-unreachable c are reported.
        assertEquals(listOf("Цикл через сцену a", "Сцена c недостижима"), errors(Fixture.one.scene("b") { it.copy(puzzle = it.puzzle!!.copy(next = "a")) }))
        // x copies the end scene, but no choice or puzzle leads to it.
        val stray = Fixture.one.copy(scenes = Fixture.one.scenes + Fixture.one.scenes.last().copy(id = "x"))
        assertEquals(listOf("Сцена x недостижима"), errors(stray))
    }

    @Test
    fun unknownOpsAndFacts() {
        assertEquals(listOf("Сцена a/go: неизвестная операция jump"),
            errors(Fixture.one.choice { it.copy(actions = listOf(Action("jump"))) }))
        assertEquals(listOf("Сцена a/go: неизвестный факт nope"),
            errors(Fixture.one.choice { it.copy(condition = Condition("fact", path = "facts.nope")) }))
        // The unknown op is nested inside not, so the check must walk into of.
        assertEquals(listOf("Сцена a/go: неизвестное условие maybe"),
            errors(Fixture.one.choice { it.copy(condition = Condition("not", of = listOf(Condition("maybe")))) }))
    }
}
