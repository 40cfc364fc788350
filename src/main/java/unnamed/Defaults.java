package unnamed;

/**
 * Default option bytes: auto-accelerate, hold speed, sound (0 off, 2 on), vibration, steering
 * slows top speed. Option 0 must be 1, or no car can accelerate.
 */
public final class Defaults {

    /**
     * One byte per option, in the order listed above; sound starts on.
     */
    public static final byte[] values = {1, 1, 2, 1, 1};
}
