/*
 * Loads the shipped season through MainActivity and checks that it validates with no errors, and
 * that removing one ending title string produces exactly that one error.
 */
package uno.signal17.game

import org.junit.Assert.assertEquals
import org.junit.Test
import signal17.content.Validator

class ContentTest : AppTest() {
    @Test
    fun theShippedSeasonPassesTheValidatorAndAFaultInItIsReported() {
        val season = c.engine.season
        assertEquals(emptyList<String>(), Validator.validate(season, c.strings))
        assertEquals(
            listOf("Эпизод ep1 итог: нет строки «ending.ep1.ally.title»"),
            Validator.validate(season, c.strings - "ending.ep1.ally.title"),
        )
    }
}
