/*
 * Holds a public table of six byte flags, each 0 or 1.
 */
package unnamed;

public final class Passability {

    public static final byte passabilityTable[] = {
            1, 1, 0, 1, 1, 1
    };
}
