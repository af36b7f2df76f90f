package signal17.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.decodeToImageBitmap
import signal17.resources.Res

/**
 * Grows with each distinct path and is never evicted.
 */
private val cache = mutableMapOf<String, ImageBitmap>()

/** Loads an image from the resource files at `files/<path>`, caching decoded bitmaps by path. */
@Composable
fun rememberArt(path: String): ImageBitmap? {
    // Keying on path restarts loading when the path changes; the state keeps the last path's
    // bitmap, so each start takes the new path's cached bitmap, or null, first.
    val bmp by produceState<ImageBitmap?>(cache[path], path) {
        value = cache[path]
        if (value != null) return@produceState
        // A read or decode failure gives null, so the placeholder shows; failures are not cached,
        // so a later load retries.
        val loaded = runCatching {
            Res.readBytes("files/$path").decodeToImageBitmap()
        }.getOrNull()
        if (loaded != null) cache[path] = loaded
        value = loaded
    }
    return bmp
}

@Composable
fun Art(
    path: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit = {},
) {
    val bmp = rememberArt(path)
    if (bmp == null) placeholder() else Image(bmp, contentDescription = null, modifier = modifier, contentScale = contentScale)
}
