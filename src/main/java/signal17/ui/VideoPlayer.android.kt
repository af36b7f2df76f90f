package signal17.ui

import android.content.Context
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import signal17.resources.Res

@Composable
actual fun VideoPlayer(path: String, modifier: Modifier, onEnd: () -> Unit) {
    val context: Context = LocalContext.current
    // Export the bundled video to the app cache so VideoView can play it by file path.
    val file by produceState<File?>(initialValue = null, path) {
        value = withContext(Dispatchers.IO) {
            // Slashes become underscores so every file sits flat under media, e.g. "clips/a.mp4"
            // is cached as "media/clips_a.mp4".
            val out = File(context.cacheDir, "media/${path.replace('/', '_')}")
            if (!out.exists()) {
                out.parentFile?.mkdirs()
                // Written to a file of its own and renamed, so a cut-short copy never stands as out.
                val tmp = File.createTempFile("part", null, out.parentFile)
                tmp.writeBytes(Res.readBytes("files/$path"))
                tmp.renameTo(out)
            }
            out
        }
    }
    // Nothing is shown until the copy finishes.
    val f = file ?: return
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoPath(f.absolutePath)
                setOnCompletionListener { onEnd() }
                // Returning true marks the error handled; with false VideoView would also call the
                // completion listener, firing onEnd twice.
                setOnErrorListener { _, _, _ -> onEnd(); true }
                start()
            }
        },
        onRelease = { it.stopPlayback() },
    )
}
