/*
 * Zero-argument callback that, each time it is invoked, asks the stored controller to open a
 * Screen.Thread for the stored id.
 */
package signal17.ui

private class OpenThread(
    private val controller: GameController,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        controller.open(Screen.Thread(id))
    }
}
