/*
 * Draws the app's root: the current screen chosen from the controller, and over it the
 * notification banner and the incoming call. It also paces the story, showing pending beats one at
 * a time. GameController owns all the state read here (screen, banner, call, pending). This file
 * only reads that state and calls back into the controller through revealNext, dismissBanner and
 * open, so each change made there recomposes this tree.
 */
package signal17.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The root composable: the current screen, the banner and the call over it, and the reveal. */
@Composable
fun App(c: GameController) {
    SignalTheme {
        Box(Modifier.fillMaxSize().background(Palette.bg)) {
            when (val s = c.screen) {
                Screen.Intro -> IntroScreen(c)
                Screen.Home -> HomeScreen(c)
                Screen.Messages -> MessagesScreen(c)
                is Screen.Thread -> ThreadScreen(c, s.id)
                Screen.Files -> FilesScreen(c)
                Screen.Notebook -> NotebookScreen(c)
                Screen.EpisodeEnd -> EpisodeEndScreen(c)
                Screen.Survey -> SurveyScreen(c)
                Screen.Thanks -> ThanksScreen(c)
            }
            // Box stacks its children in call order, so the banner draws over the screen and the
            // call overlay draws over both.
            c.banner?.let { BannerView(c, it) }
            c.call?.let { CallOverlay(c, it) }
        }
    }
    // Beats arrive one by one while the player is in the phone; a ringing call holds them, and the
    // intro card shows nothing of the scene yet.
    val pending = c.pending
    val held = c.call != null || c.screen == Screen.Intro
    // Keying on the pending beat's key and on held restarts the effect whenever either changes,
    // cancelling any running delay. Each reveal therefore waits a full nextDelay, and a call that
    // ends starts the wait over.
    LaunchedEffect(pending?.key, held) {
        if (pending == null || held) return@LaunchedEffect
        delay(c.nextDelay())
        // Revealing changes pending, which changes the key and restarts this effect for the next
        // beat, until pending is null.
        c.revealNext()
    }
}

@Composable
private fun BannerView(c: GameController, b: Banner) {
    // Keyed on the banner id, so a new banner cancels the old timer and gets its own full
    // BANNER_MS.
    LaunchedEffect(b.id) {
        delay(BANNER_MS)
        c.dismissBanner()
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.surface2)
            .clickable {
                // The banner is cleared before the thread opens, so its timer has nothing left to
                // dismiss later.
                c.dismissBanner()
                c.open(Screen.Thread(b.thread))
            }
            .padding(14.dp),
    ) {
        Text(b.title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(b.text, color = Palette.muted, fontSize = 13.sp, maxLines = 2)
    }
}

/**
 * Four seconds on screen before a banner dismisses itself.
 */
private const val BANNER_MS = 4000L
