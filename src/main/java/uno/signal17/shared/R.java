package uno.signal17.shared;

/**
 * R class for shared Android resources.
 * Game resources live in uno.signal17.game.R.
 */
public final class R {
    private R() {}
}
