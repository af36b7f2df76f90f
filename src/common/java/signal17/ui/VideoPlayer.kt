package signal17.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Plays the video at `files/<path>` of the resources and calls [onEnd] when it ends or fails. */
@Composable
expect fun VideoPlayer(path: String, modifier: Modifier, onEnd: () -> Unit)
