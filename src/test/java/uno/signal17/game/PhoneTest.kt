/*
 * Checks the phone UI while episode one plays. It covers timed beats and tap-to-skip, unread
 * counts, how each beat kind is drawn, and the image loader following a new path. It also covers
 * hidden choices, puzzle hints, banners for other threads, and the video call with its replay.
 */
package uno.signal17.game

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import signal17.ui.Screen
import signal17.ui.rememberArt

class PhoneTest : AppTest() {
    @Test
    fun beatsArriveOneByOneAndATapOnTheFeedShowsTheNextAtOnce() {
        val first = "Ночь. Телефон вибрирует: на автоответчике новая запись без номера."
        val second = "Ты тоже это получил? Сигнал в 23:14. Ровно как тогда."
        tap("Начать")
        // Right after Начать no beat is shown yet, because the reveal waits out its delay first.
        compose.onNodeWithText(first).assertDoesNotExist()
        waitFor(first)
        // The typing line is shown while the next beat is still pending.
        exists("Марта печатает…")
        compose.onNodeWithText(second).assertDoesNotExist()
        // A tap on the feed reveals the next beat without waiting for the delay.
        compose.onNodeWithText(first).performClick()
        exists(second)
    }

    @Test
    fun homeAndMessagesCountUnreadUntilTheThreadIsOpened() {
        tap("Начать")
        back()
        // Waits until the whole scene is revealed and no banner covers the screen; 6 is the unread
        // count.
        compose.waitUntil(30_000) { c.sceneRevealed && c.banner == null }
        exists("6")
        tap("Сообщения")
        exists("Это причал. Видишь ворота?", "6")
        tap("Марта")
        back()
        // Opening marta's thread clears the count on Messages and on Home.
        compose.onNodeWithText("6").assertDoesNotExist()
        back()
        compose.onNodeWithText("Сообщения").assertIsDisplayed()
        compose.onNodeWithText("6").assertDoesNotExist()
    }

    @Test
    fun aThreadShowsEveryKindOfBeat() {
        tap("Начать")
        waitFor(KEEP)
        exists(
            "Ночь. Телефон вибрирует: на автоответчике новая запись без номера.", "Получил. Кто это?",
            "🎙 Голосовое сообщение · 0:12", "📄", "Файл", "ARCHIVE_PART_B.zip", "📷 Фото", "Это причал. Видишь ворота?",
        )
        tap(KEEP)
        compose.waitUntil(30_000) { c.call != null }
        tapCallButton("Отклонить")
        waitFor("Проверить")
        exists("Оскар добавил вас в контакты", "📞 Звонок · 0:47", "📹 Видео · 0:02", "▶ Смотреть")
        // At this point threads() lists oscar, then news, then marta.
        assertEquals(listOf("oscar", "news", "marta"), c.threads())
    }

    /** The loader that shows a beat's image, handed another path where it stands. */
    @Test
    fun anImageFollowsANewPath() {
        // path is snapshot state, so changing it recomposes the loader; dock.png is 320 wide and
        // oscar_call.png is 180.
        var path by mutableStateOf("images/dock.png")
        var width = 0
        // Replaces App with just the loader, so only rememberArt is under test.
        compose.runOnUiThread { compose.activity.setContent { width = rememberArt(path)?.width ?: 0 } }
        compose.waitUntil(30_000) { width == 320 }
        path = "images/oscar_call.png"
        // The write happened outside any composition, so the change has to be sent before a
        // recomposition is scheduled.
        Snapshot.sendApplyNotifications()
        compose.waitUntil(30_000) { width == 180 }
    }

    @Test
    fun aChoiceHiddenByItsConditionIsNotOffered() {
        reachMarta(POLICE)
        compose.onNodeWithText("Рассказать Марте про код").assertDoesNotExist()
        // The police path sets trust to -1 and the fact, which hides the choice to tell Marta.
        assertEquals(-1, c.state.trust["marta"])
        assertEquals("true", c.state.fact("archive_shared_with_police").toString())
    }

    @Test
    fun aWrongAnswerOpensAHintAndTheRightOneMovesOn() {
        reachPuzzle(KEEP)
        typeAnswer("12")
        tap("Проверить")
        // One wrong answer here already shows the hint.
        exists("Не подходит. Попробуй ещё раз.", "Подсказка: Оскар сказал число и букву.")
        // Lowercase "17b" is accepted, while reachMarta types "17B".
        typeAnswer("17b")
        tap("Проверить")
        waitFor("Ну что? Ты открыл архив?")
        assertEquals(Screen.Thread("marta"), c.screen)
    }

    @Test
    fun aBannerForAnotherThreadOpensThatThread() {
        chooseFirst(KEEP)
        waitFor("Новости порта")
        tap("Новости порта")
        assertEquals(Screen.Thread("news"), c.screen)
        exists("НОВОСТИ ПОРТА", "Порт: ночью на причале 17 отключилось освещение. Полиция проверяет.")
    }

    @Test
    fun aVideoRingsAndCanBeAnsweredEndedAndReplayed() {
        val subtitles = "Видишь ворота? Код на них — семнадцать, бэ.\nЗапомни. Больше я не позвоню."
        chooseFirst(KEEP)
        waitFor("Входящий видеозвонок…")
        tapCallButton("Ответить")
        exists("видеозвонок · 0:02", subtitles)
        tapCallButton("Завершить")
        // Ending the call clears c.call. The video stays in the thread, and watching it again is
        // logged as video_replay.
        assertNull(c.call)
        waitFor("▶ Смотреть")
        tap("▶ Смотреть")
        exists(subtitles)
        assertEquals("video_replay", c.events().last().type)
    }
}
