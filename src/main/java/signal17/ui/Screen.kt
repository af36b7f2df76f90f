package signal17.ui

/** The screens the app can show; just the current selection. */
sealed interface Screen {
    data object Intro : Screen
    data object Home : Screen
    data object Survey : Screen
    data object Messages : Screen
    /**
     * Only screen carrying data; two Thread screens are equal only when their ids match.
     */
    data class Thread(val id: String) : Screen
    data object Files : Screen
    data object Notebook : Screen
    data object EpisodeEnd : Screen
    data object Thanks : Screen
}
