/*
 * Single unchecked error type for invalid moves and malformed content.
 */
package signal17.engine

class EngineException(message: String) : IllegalStateException(message)
