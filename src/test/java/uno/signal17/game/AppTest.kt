package uno.signal17.game

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.ScrollBy
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity as the app starts it. Robolectric creates no manifest provider, so Compose
 * resources' context provider is set up first, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        }
    }).around(compose)

    val c get() = compose.activity.controller

    companion object {
        const val KEEP = "Оставить запись у себя"
        const val POLICE = "Отнести запись в полицию"
    }

    /** Taps the node with [text], scrolled into view when it sits in a scrolling list. */
    fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        if (node.fetchSemanticsNode().let { n -> generateSequence(n.parent) { it.parent }.any { ScrollBy in it.config } })
            node.performScrollTo()
        node.performClick()
    }

    fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the round call button whose click label is [label]. */
    fun tapCallButton(label: String) {
        compose.onNode(SemanticsMatcher(label) { it.config.getOrNull(OnClick)?.label == label }).performClick()
    }

    fun typeAnswer(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    fun back() = Espresso.pressBackUnconditionally()

    /** A new MainActivity on the same storage, as when the app is started again. */
    fun relaunch() = compose.activityRule.scenario.recreate()

    fun exists(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    /** From the intro card, takes [choice] once the first scene offers it. */
    fun chooseFirst(choice: String) {
        tap("Начать")
        waitFor(choice)
        tap(choice)
    }

    /** Then declines the call, up to the puzzle. */
    fun reachPuzzle(choice: String) {
        chooseFirst(choice)
        compose.waitUntil(30_000) { c.call != null }
        tapCallButton("Отклонить")
        waitFor("Проверить")
    }

    /** Then solves the puzzle, up to Marta's question. */
    fun reachMarta(choice: String) {
        reachPuzzle(choice)
        typeAnswer("17B")
        tap("Проверить")
        waitFor("Промолчать")
    }

    /** Plays episode 1 on the path that keeps the archive and tells Marta, up to the end card. */
    fun finishEpisodeOne() {
        reachMarta(KEEP)
        tap("Рассказать Марте про код")
        waitFor("Завершить эпизод")
        tap("Завершить эпизод")
    }

    /** Draws the activity's window into a PNG (needs Robolectric's NATIVE graphics mode). */
    fun screenshot(file: File) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
