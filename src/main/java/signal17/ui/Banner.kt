package signal17.ui

/** A notification banner for a thread. */
data class Banner(val thread: String, val title: String, val text: String, val id: Long)
