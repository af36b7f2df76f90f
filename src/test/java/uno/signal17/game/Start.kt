package uno.signal17.game

import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app under Robolectric, the Android host here, and writes the screen
 * that it shows to target/screen.png. Run by `mvn test -Dtest=Start` (README); the test run
 * leaves it out, as its name ends in no "Test".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h820dp-xhdpi")
class Start : AppTest() {
    @Test
    fun start() {
        waitFor("СИГНАЛ 17")
        screenshot(File("target/screen.png"))
    }
}
