/*
 * Exposes one fixed integer identifier as a public constant, like AlphaId's.
 */
package app.ids.gamma;

public final class GammaId {
    public static final int resourceId = 2131492902;
}
