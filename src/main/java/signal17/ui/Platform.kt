package signal17.ui

/**
 * Platform services the shared UI depends on, provided from each platform's entry point.
 */
class Platform(
    val store: KeyValueStore,
    val now: () -> Long,
    val share: (String) -> Unit,
)
