package unnamed;

/**
 * Input is buffered in the pending masks by keyPressed/keyReleased and only becomes visible to
 * queries after update; the first Event constructed becomes instance.
 */
public final class Event
{

    // [0] = platform key code
    // [1] = flag bit for that key
    private static final int[][] keyMasks;
    private static int[] keyTable;
    
    // pending pressed/released flags (latched by update)
    private int pendingPressed;
    private int pendingReleased;
    private boolean enabled;
    
    private static final int[] defaultMasks;
    
    private static int[][] repeatTable;
    
    public static Event instance;
    // timestamp of the last matched sequence step
    private long lastRepeatTime;
    
    private static int heldKeys;
    
    // set of keys currently being processed (down mask for this frame)
    private int pressedKeys;
    
    public Event()
    {
        if (instance == null)
            instance = this;

        // use the default key index -> flag mask table
        keyTable = defaultMasks;
        enabled = true;
    }

    public final void keyPressed(int keyCode)
    {
        int mask;
        if (enabled)
        {
            if ((mask = findKeyMask(keyCode)) == -1)
                return;
            // A press cancels a release of the same key still pending from this frame.
            pendingReleased &= ~mask;
            pendingPressed |= mask;
        }
    }

    public final void keyReleased(int keyCode)
    {
        int mask;
        if (enabled)
        {
            if ((mask = findKeyMask(keyCode)) == -1)
                return;
            // Release leaves pendingPressed alone, so a key pressed and released within one frame
            // still shows in pressedKeys for that frame.
            pendingReleased |= mask;
        }
    }

    public final void reset()
    {
        pressedKeys = 0;
        heldKeys = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    // latch pending input into the active pressed/held sets (call once per frame)
    public final void update()
    {
        pressedKeys = pendingPressed;
        // Order matters: presses are added before releases are removed, so a key pressed and
        // released in one frame does not stay held.
        heldKeys |= pendingPressed;
        heldKeys &= ~pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }    

    // update sequence tracking counters based on latched pressedKeys
    public final void updateRepeat()
    {
        // if a sequence timed out, reset counters
        if (System.currentTimeMillis() - lastRepeatTime >= 1000L)
        {
            // Only counters reset on timeout; completed flags in [2] survive until clearCheat.
            for (int i = 0; i < 10; i++)
            {
                repeatTable[i][1] = 0;
            }
        }

        for (int id = 0; id < 10; id++)
        {
            int[] entry = repeatTable[id];
            // A completed sequence stops advancing until clearCheat clears its flag.
            if (!isCheatEntered(id))
            {
                int counter = entry[1];
                if (pressedKeys != 0)
                {
                    // advance when the pressed keys match the next mask of the sequence
                    if ((pressedKeys & entry[3 + counter]) != 0)
                    {
                        counter++;
                        entry[1] = counter;
                        if (counter == entry[0])
                        {
                            entry[2] = 1; // mark sequence completed
                            entry[1] = 0; // reset counter
                        }
                        // One shared timestamp: a step in any sequence keeps every sequence alive
                        // for another 1000 ms.
                        lastRepeatTime = System.currentTimeMillis();
                    }
                    else
                    {
                        entry[1] = 0; // mismatch -> reset counter
                    }
                }
            }
        }
    }

    public static boolean isCheatEntered(int id)
    {
        return repeatTable[id][2] != 0;
    }

    public final boolean hasPressedKeys()
    {
        return pressedKeys != 0;
    }

    public final boolean isKeyDown(int keyMask)
    {
        return (pressedKeys & keyMask) != 0;
    }

    public static void clearCheat(int id)
    {
        repeatTable[id][2] = 0;
    }
    
    // query keys pressed this frame by key index
    public final boolean isKeyPressed(int keyIndex)
    {
        // keyIndex indexes defaultMasks (0..18), and a slot may combine bits. For example, 65568 =
        // 65536 | 32 matches either of two keys.
        return (pressedKeys & keyTable[keyIndex]) != 0;
    }

    public final void releaseAll()
    {
        pressedKeys = 0;
    }

    // query persistent latched keys by index
    public static boolean isKeyLatched(int keyIndex)
    {
        // Reads the static heldKeys, so the result is shared by all Event instances.
        return (heldKeys & keyTable[keyIndex]) != 0;
    }

    // find the flag bit for the platform keyCode or -1
    private static int findKeyMask(int keyCode)
    {
        for (int i = 0; i < keyMasks.length; i++)
        {
            if (keyCode == keyMasks[i][0])
            {
                return keyMasks[i][1];
            }
        }
        // All mapped flags are positive, so -1 cannot be mistaken for a flag.
        return -1;
    }

    static
    {
        // mapping of [keyCode, flag]
        keyMasks = new int[][] {
            {48, 1}, {49, 2}, {50, 4}, {51, 8}, {52, 16},
            {53, 32}, {54, 64}, {55, 128}, {56, 256}, {57, 512},
            {35, 1024}, {42, 2048}, {-1, 4096}, {-2, 8192},
            {-3, 16384}, {-4, 32768}, {-5, 65536}, {-13, 131072},
            {-14, 262144}, {11, 524288}, {12, 1048576},
            {-6, 2097152}, {-7, 4194304}, {-8, 8388608}, {-11, 16777216}
        };

        // default table used for keyTable
        defaultMasks = new int[] {
            65568, 2048, 4100, 4100, 8448, 16400, 32832,
            2162720, 4194304, 2097152, 8448, 16400,
            32832, 65568, 4096, 8192, 1, 2, 8
        };

        // key sequence tracking table: each entry has 8 fields
        // [0] sequence length, [1] current counter, [2] completed flag, [3..7] key masks of the sequence
        int[] one = {5, 0, 0, 1024, 4, 1, 1, 32};
        // Same layout as one: length 5, then five step masks at [3..7].
        int[] two = {5, 0, 0, 1024, 64, 1, 128, 128};
        int[] three = {5, 0, 0, 1024, 4, 1, 1, 4};
        int[] four = {5, 0, 0, 1024, 4, 1, 1, 2};
        int[] five = {5, 0, 0, 1024, 2, 512, 512, 512};
        int[] six = {5, 0, 0, 1024, 4, 1, 1, 256};
        int[] seven = {5, 0, 0, 1024, 4, 1, 1, 64};
        int[] eight = {5, 0, 0, 1024, 4, 1, 1, 16};
        int[] nine = {5, 0, 0, 1024, 4, 1, 1, 8};
        int[] ten = {5, 0, 0, 1024, 4, 1, 1, 1};

        repeatTable = new int[][] {one, two, three, four, five, six, seven, eight, nine, ten};
    }
}
