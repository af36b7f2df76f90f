package signal17.ui

/** Simple string key-value persistence. */
interface KeyValueStore {
    /**
     * Null means no value is stored for the key.
     */
    fun get(key: String): String?
    /** A null value removes the key. */
    fun put(key: String, value: String?)
}
