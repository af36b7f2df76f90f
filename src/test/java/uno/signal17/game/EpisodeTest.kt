/*
 * Plays episode one through the UI, using AppTest's helpers for each stretch of play. It then
 * checks Files, the Notebook, the end card, survey answers kept across a relaunch, and the Thanks
 * screen. On Thanks it covers the purchase tap, the shared report, episode two and a fresh run. It
 * reads results both from the screen and from c.events() and c.state.
 */
package uno.signal17.game

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signal17.ui.Screen

class EpisodeTest : AppTest() {
    @Test
    fun filesShowTheOpenedArchiveInPlaceOfItsLockedOriginal() {
        reachMarta(KEEP)
        back()
        tap("Файлы")
        // On the keep path three items are saved, and the opened archive replaces the locked zip.
        exists("Сохранённые материалы: 3", "RECORDING_17.wav", "ARCHIVE_PART_B (открыт)")
        compose.onNodeWithText("🔒 ARCHIVE_PART_B.zip").assertDoesNotExist()
    }

    @Test
    fun theNotebookGroupsFactsHypothesesAndQuestions() {
        reachMarta(POLICE)
        back()
        tap("Блокнот")
        exists(
            "УСТАНОВЛЕНО", "Запись пришла в 23:14 — мне и Марте.",
            "ГИПОТЕЗЫ — НЕ ДОКАЗАНО", "Марта знает о причале больше, чем говорит.",
            "ВОПРОСЫ", "Кто отправил запись?",
        )
    }

    @Test
    fun theEndCardShowsTheOutcomeOfThePathPlayed() {
        finishEpisodeOne()
        exists("КОНЕЦ ЭПИЗОДА 1", "Союзник", "Марта доверяет тебе. Вдвоём вы знаете, кто открыл ворота.")
    }

    @Test
    fun surveyAnswersOutliveARelaunchAndAreLoggedWhenDone() {
        finishEpisodeOne()
        tap("Ответить")
        tap("Местами")
        typeAnswer("Ворота")
        // The answers are typed but not yet submitted, so this checks that they were already
        // saved.
        relaunch()
        tap("Продолжить")
        tap("Ответить")
        exists("Ворота")
        tap("Готово")
        exists("Спасибо!")
        val logged = c.events().last()
        assertEquals("survey", logged.type)
        // The logged value maps question ids to answers; the tapped option "Местами" is stored as
        // maybe.
        assertEquals("""{"ep1_tension":"maybe","ep1_words":"Ворота"}""", logged.value)
    }

    @Test
    fun thanksStartsTheNextEpisodeRecordsThePurchaseTapSharesAndRestarts() {
        finishEpisodeOne()
        tap("Ответить")
        tap("Да")
        tap("Готово")
        tap("Купить сезон · €9,99")
        exists("Покупка пока недоступна")
        assertEquals("buy_tap", c.events().last().type)
        tap("Отправить ответы разработчикам")
        // The share lambda from MainActivity starts a chooser. Robolectric records it, and the
        // SEND intent sits inside its EXTRA_INTENT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report opens with the run number and the episode outcome, then each question with
        // its stored answer; "Да" becomes yes.
        assertTrue(report, report.startsWith("Сигнал 17 — прохождение 1\n\nЭпизод 1. Сигнал — итог: Союзник\nБыло напряжённо?\n— yes"))

        tap("Эпизод 2 · Причал")
        exists("Эпизод 2 · Причал", "Утро. О ночной записи уже знает кто-то ещё.", "Начать")
        tap("Начать")
        waitFor("Встретиться с Евой")
        tap("Встретиться с Евой")
        waitFor("Завершить эпизод")
        tap("Завершить эпизод")
        exists("Тихо")
        tap("Ответить")
        tap("Готово")
        tap("Пройти сезон заново по другой ветке")
        // A restart returns to marta's thread with only the first scene in history and an empty
        // survey. Events logged afterwards carry run 2.
        assertEquals(Screen.Thread("marta"), c.screen)
        assertEquals(listOf("e1_signal"), c.state.history)
        assertTrue(c.survey.isEmpty())
        assertEquals(2, c.events().last().run)
    }
}
