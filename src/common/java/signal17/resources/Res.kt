/*
 * Gives this module's Compose resources one entry point: readBytes and getUri prefix each relative
 * path with the module's composeResources directory and pass it on to the Compose resource
 * library, while the nested category objects declare no resources.
 */
package signal17.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
    object array {
    }

    object drawable {
    }

    object font {
    }

    object plurals {
    }

    object string {
    }

    /**
     * Suspends while reading; rememberArt calls it with paths like files/<name>.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/signal17.resources/" + path)

    fun getUri(path: String): String = getResourceUri("composeResources/signal17.resources/" + path)
}
