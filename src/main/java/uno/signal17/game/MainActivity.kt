/*
 * Starts the game. It wires SharedPreferences storage, the system clock and an Android share sheet
 * into a Platform, and reads the season and its strings from bundled Compose resources. It then
 * builds the GameController on top of them. Back presses go to the controller first, and the
 * activity finishes only when the controller has nothing left to close.
 */
package uno.signal17.game

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import signal17.content.Season
import signal17.content.parseEpisode
import signal17.content.parseSeasonIndex
import signal17.content.parseStrings
import signal17.engine.Engine
import signal17.resources.Res
import signal17.ui.App
import signal17.ui.GameController
import signal17.ui.KeyValueStore
import signal17.ui.Platform

class MainActivity : ComponentActivity() {
    /**
     * Public to read so the instrumented tests can reach the controller through
     * compose.activity.controller.
     */
    lateinit var controller: GameController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Signal)
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("signal17", MODE_PRIVATE)
        val store = object : KeyValueStore {
            // Returns null for a key that was never stored.
            override fun get(key: String): String? = prefs.getString(key, null)
            // putString with null removes the key.
            override fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
        }
        val platform = Platform(store, System::currentTimeMillis) { text ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, null))
        }
        // Res.readBytes is suspending, so runBlocking holds onCreate until every file is read and
        // parsed. No controller exists before that.
        val (season, strings) = runBlocking {
            suspend fun read(path: String) = Res.readBytes("files/$path").decodeToString()
            // The season index yields episode file paths, and each one is parsed in the order
            // listed.
            val episodes = parseSeasonIndex(read("season.json")).map { parseEpisode(read(it)) }
            Season(episodes) to parseStrings(read("strings.json"))
        }
        val c = GameController(Engine(season), strings, platform)
        controller = c
        // back() returns false once there is no call or screen left to leave; StartTest shows that
        // order.
        onBackPressedDispatcher.addCallback(this) { if (!c.back()) finish() }
        setContent { App(c) }
    }
}
