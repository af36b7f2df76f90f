/*
 * Covers the launch: the intro card, resuming a saved scene after relaunch, and a fresh start when
 * the save cannot be read. It also covers the order in which back presses close the call, leave
 * the thread and finish the activity.
 */
package uno.signal17.game

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import signal17.ui.GameController
import signal17.ui.Screen

class StartTest : AppTest() {
    @Test
    fun opensOnTheIntroCard() {
        compose.onNodeWithText("Эпизод 1 · Сигнал").assertIsDisplayed()
        compose.onNodeWithText("23:14. На телефон приходит запись", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Начать").assertIsDisplayed()
    }

    @Test
    fun aRelaunchResumesTheSavedSceneAndAnUnreadableSaveStartsAfresh() {
        chooseFirst(KEEP)
        relaunch()
        tap("Продолжить")
        assertEquals(Screen.Thread("oscar"), c.screen)
        exists("Если у тебя архив — этот код открывает вторую часть.")
        // commit writes a cut-off JSON save to disk before the relaunch reads it.
        compose.activity.getSharedPreferences("signal17", Context.MODE_PRIVATE).edit()
            .putString(GameController.KEY_SAVE, "{\"episode\":").commit()
        relaunch()
        exists("Начать")
        // The unreadable save gives way to the first scene with nothing revealed.
        assertEquals("e1_signal", c.state.sceneId)
        assertEquals(0, c.revealed)
    }

    @Test
    fun backClosesTheCallThenGoesBackAScreenThenLeaves() {
        chooseFirst(KEEP)
        compose.waitUntil(30_000) { c.call != null }
        // Back first declines the ringing call, which is logged as video_declined. The next back
        // returns from the thread to Messages, and the last one finishes the activity.
        back()
        assertNull(c.call)
        assertEquals("video_declined", c.events().last().type)
        back()
        compose.onNodeWithText("Сообщения").assertIsDisplayed()
        back()
        assertTrue(compose.activity.isFinishing)
    }
}
