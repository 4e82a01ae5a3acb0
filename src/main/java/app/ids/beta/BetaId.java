/*
 * Exposes one fixed integer identifier; it differs from AlphaId's by two.
 */
package app.ids.beta;

public final class BetaId {
    public static final int resourceId = 2131297479;
}
