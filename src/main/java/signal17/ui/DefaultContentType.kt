/*
 * Stateless singleton function that ignores its argument and always returns null.
 */
package signal17.ui

private object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
