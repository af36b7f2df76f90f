package signal17.ui

import signal17.engine.FeedEntry

/** Phone-call state for a feed entry and whether the call was accepted. */
data class CallState(val entry: FeedEntry, val accepted: Boolean)
