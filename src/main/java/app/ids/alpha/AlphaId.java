/*
 * Exposes one fixed integer identifier as a public constant for shared use.
 */
package app.ids.alpha;

public final class AlphaId {
    public static final int resourceId = 2131297477;
}
