/*
 * Shared static services for a fixed-point J2ME game, where 4096 stands for 1.0 and also for one
 * full turn of angle. These services are fixed-point math backed by lookup tables, record-store
 * persistence of an options byte array, and per-language string tables with wrapping and %n
 * substitution. They also include a two-slot multi-tap text field, stack-style object pools, MIDI
 * playback, throttled vibration, and small drawing helpers. Callers need a set order: init before
 * anything that reads app properties, and loadMathTables before sinFixed, asinFixed or the square
 * roots. setData must come before any option access, initPools before any obtain call, and
 * setGraphics and setSize before drawing. Most state is held in static fields shared by every
 * caller, with no locking.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game2
{

    /**
     * Set once by init; used to read application properties, to make platform requests and to
     * reach the Display for vibration.
     */
    public static MIDlet midlet;
    /**
     * Only used as a guard so that init records the MIDlet on the first call alone.
     */
    private static Game2 instance = null;
    /**
     * Shared three-slot buffer; findIndex writes row and column into slots 0 and 1, so any
     * containsIndex call overwrites whatever another caller left there.
     */
    public static final int scratch[] = new int[3];

    /**
     * Sets all three scratch slots to the same value.
     */
    public static void fillScratch(int value) {
	for (int i = 0; i < 3; i++)
	    scratch[i] = value;
    }
    /**
     * Count of option bytes given to setData; optionsData holds one extra byte at this index for
     * the language.
     */
    private static int dataLength = 0;
    /**
     * Live option bytes read and written by getOption, setOption and toggleOption, and persisted
     * under the record name "options".
     */
    private static byte optionsData[] = null;
    /**
     * Defaults array kept by reference so copyData can restore optionsData from it.
     */
    private static byte sourceData[] = null;
    /**
     * Shared constant vectors in 12-bit fixed point (4096 = 1.0, so negUnitZ's 0xfffff000 is
     * -4096); mutating one changes it for every user, and cross and project rely on unitY staying
     * (0, 4096, 0).
     */
    public static final Vector3 origin = new Vector3(0, 0, 0);
    public static final Vector3 unitY = new Vector3(0, 4096, 0);
    public static final Vector3 unitZ = new Vector3(0, 0, 4096);
    public static final Vector3 negUnitZ = new Vector3(0, 0, 0xfffff000);
    /**
     * Shared scratch points; any caller may overwrite their coordinates.
     */
    public static final Vec2 tempPoint = new Vec2(0, 0);
    public static final Vec2 scratchPoint = new Vec2(0, 0);

    static {
	new Vector3(4096, 0, 0);
	new Vector3(-4096, 0, 0);
	new Vector3(0, -4096, 0);
	new Vector3(0, 0, 0);
	new Vec2(4096, 0);
	new Vec2(0, 4096);
	new Vec2(-4096, 0);
	new Vec2(0, -4096);
    }
    /**
     * Single generator behind randomBelow and randomRange; seedRandom makes its sequence
     * repeatable.
     */
    private static final Random random = new Random();
    /**
     * Filled by loadMathTables; until then these are null, and any sin, asin or sqrt call throws
     * NullPointerException.
     */
    private static short asinTable[];
    private static short sinTable[];
    /**
     * Each entry is read with a single read(), so values lie in 0..255; the sqrt code treats entry
     * i as roughly 16 times the square root of i.
     */
    private static int sqrtTable[];
    /**
     * Target of drawTextAligned, drawTextField and flush; getGraphics returns it whenever
     * isOffscreen is false.
     */
    private static Graphics screenGraphics = null;
    private static int width = 0;
    private static int height = 0;
    /**
     * Drawn by flush only when isOffscreen is true.
     */
    public static Image overlayImage = null;
    private static Graphics offscreenGraphics = null;
    /**
     * Scroll and soft-key layout values; setSize recomputes them from the screen size.
     */
    public static int repaintCount = 0;
    public static int softkeyHeight = 0;
    public static int scrollOffset = 0;
    public static boolean canScrollUp = false;
    public static boolean hasSoftkeys = false;
    public static int scrollStart = 0;
    public static int contentBottom = 0;
    /**
     * Time of the previous frameDelay; -1 means no frame yet, so the first delay is the full 70
     * ms.
     */
    private static long lastFrameTime = -1L;
    public static boolean showFps = false;
    /**
     * Start of the current one-second counting window; -1 means counting has not begun.
     */
    private static long fpsWindowStart = -1L;
    private static int frameCount = 0;
    private static int fps = 0;
    /**
     * ARGB colour used for the foreground pass of drawTextAligned; updateFps overwrites it.
     */
    private static int textColor = 0xffff0000;
    private static int backgroundColor = 0xffffffff;
    /**
     * Indexed by the language value; the order matches the EN, FR, IT, DE, ES codes checked in
     * isLanguageAvailable.
     */
    private static final String languageFiles[] = {
        "/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw"
    };
    /**
     * Cache of wrapped lines per string index; cleared when another language is loaded.
     */
    private static String wrappedStrings[][];
    public static String strings[];
    /**
     * Eleven slots remembering which String object was last wrapped for indices 3..13, compared by
     * reference in getStrings.
     */
    private static String sourceStrings[];
    /**
     * Shared by all format overloads; slots a call does not set keep the values from the previous
     * format call.
     */
    private static String formatArgs[] = new String[4];
    /**
     * Current language index; it is also stored in the last byte of the options record.
     */
    public static byte language = 0;
    /**
     * Message and remaining display time in milliseconds for drawToast.
     */
    private static String toastText = "";
    private static int toastTimer = 0;

    static {
	Font.getFont(0, 0, 8);
	Runtime.getRuntime().freeMemory();
    }
    /**
     * Two text fields can be active at once; each state row has thirteen entries, as listed above.
     */
    private static final int MAX_FIELDS = 2;
    private static final int FIELD_COUNT = 13;
    /**
     * Letters for phone keys 2..9, each ending in its digit; entry index is the key number minus
     * two, and multi-tap cycles through the whole string.
     */
    private static final String keyChars[] = {
        "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    // Per text field: [0] active, [1] cursor, [2] cursor visible, [3] blink timer,
    // [4] last key, [5] multi-tap index, [6] multi-tap timer, [7] caps, [8] max length,
    // [9] numeric mode, [10] frame colour, [11] cursor colour, [12] first visible char
    private static final int textFieldStates[][] = new int[MAX_FIELDS][FIELD_COUNT];
    /**
     * Null until initTextFields runs, so allocTextField must come after it.
     */
    private static final StringBuffer textFieldBuffers[] = new StringBuffer[MAX_FIELDS];
    /**
     * Each step adds ten percent of the fill width in drawProgressBar; ten steps fill the bar.
     */
    private static int progressSteps = 0;
    /**
     * Cached by countLanguages; zero means not yet counted, so a count of zero is recomputed on
     * every call.
     */
    private static int languageCount = 0;
    /**
     * Set by launchTarget when a catalog URL property exists; hasCatalog tests it.
     */
    public static String catalogUrl = null;
    private static int exitCode = 0;
    /**
     * Next free slot in each pool; acquire post-increments it and release decrements it.
     */
    private static int poolIndex[] = new int[3];
    private static Object objectPools[][] = new Object[3][];
    /**
     * One Player slot per sound path, indexed by track number.
     */
    private static final Player players[] = new Player[ResourcePaths.soundPaths.length];
    /**
     * Track most recently passed to startPlayer; -1 means none, while loadedTrack is the last one
     * created by loadPlayer.
     */
    private static int musicTrack = -1;
    private static int loadedTrack = -1;
    private static boolean pendingMusicSwitch = false;
    /**
     * Time of the last vibrate request, accepted or not, and start of the last accepted vibration.
     */
    private static long lastVibrateTime = 0L;
    private static long vibrateWindowStart = 0L;
    /**
     * Four quad corners with two ints each, filled by drawEdge.
     */
    private static int polyCount = 4;
    private static int polyBuffer[] = new int[polyCount * 2];

    public Game2() {
    }

    /**
     * Only the first call stores the MIDlet; later calls leave the stored one in place.
     */
    public static final void init(MIDlet midlet, Canvas canvas) {
	if (instance == null) {
	    Game2.midlet = midlet;
	    instance = new Game2();
	}
    }

    /**
     * Big-endian; for example 0x01020304 becomes bytes 1, 2, 3, 4. The returned position lets
     * writes be chained.
     */
    public static int writeInt(byte data[], int pos, int value) {
	data[pos] = (byte) ((value & 0xff000000) >> 24);
	data[pos + 1] = (byte) ((value & 0xff0000) >> 16);
	data[pos + 2] = (byte) ((value & 0xff00) >> 8);
	data[pos + 3] = (byte) (value & 0xff);
	return pos + 4;
    }

    /**
     * Masking each byte with 0xff stops sign extension; without it a byte of -1 would set all
     * upper bits.
     */
    public static int readInt(byte data[], int pos) {
	return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    /**
     * Keeps only the low 16 bits of value, high byte first, and returns the next write position.
     */
    public static final int writeShort(byte data[], int pos, int value) {
	data[pos] = (byte) ((value & 0xff00) >> 8);
	data[pos + 1] = (byte) (value & 0xff);
	return pos + 2;
    }

    /**
     * The short cast restores the sign, so bytes 0xff, 0xff read back as -1.
     */
    public static final short readShort(byte data[], int pos) {
	return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
    }

    public static final void clearArray(Object array[]) {
	for (int i = 0; i < array.length; i++)
	    array[i] = null;

    }

    /**
     * Scans rows in order, skipping null rows, and reports the first match; if none matches both
     * result slots become -1.
     */
    private static void findIndex(int values[][], int value, int result[]) {
	for (int row = 0; row < values.length; row++)
	    if (values[row] != null) {
		for (int col = 0; col < values[row].length; col++)
		    if (value == values[row][col]) {
			result[0] = row;
			result[1] = col;
			return;
		    }

	    }

	result[0] = -1;
	result[1] = -1;
    }

    /**
     * Overwrites scratch[0] and scratch[1] as a side effect.
     */
    public static boolean containsIndex(int values[][], int value) {
	findIndex(values, value, scratch);
	if (scratch[0] != -1 && scratch[1] != -1)
	    return true;
	return false;
    }

    /**
     * Resolved through the String class, so paths must be absolute from the jar root, such as
     * "/math.raw"; a missing resource yields null.
     */
    public static InputStream getResource(String path) {
	return "".getClass().getResourceAsStream(path);
    }

    /**
     * An index equal to or beyond the length appends at the end rather than at that index.
     */
    private static void setCharOrAppend(StringBuffer buffer, int index, char c) {
	if (index < buffer.length()) {
	    buffer.setCharAt(index, c);
	    return;
	} else {
	    buffer.append(c);
	    return;
	}
    }

    /**
     * Only ASCII letters change case; adding 65 and subtracting 97 shifts by 32, so 'b' (98)
     * becomes 'B' (66).
     */
    private static void toggleCase(StringBuffer buffer, int index, boolean upper) {
	char c = buffer.charAt(index);
	if (c >= 'a' && c <= 'z' && upper)
	    c = (char) ((c + 65) - 97);
	else if (c >= 'A' && c <= 'Z' && !upper)
	    c = (char) ((c + 97) - 65);
	buffer.setCharAt(index, c);
    }

    /**
     * An interrupted sleep returns early without reporting it.
     */
    public static void sleep(long millis) {
	try {
	    Thread.sleep(millis);
	} catch (Exception e) {
	}
    }

    /**
     * The defaults are kept by reference, and optionsData is sized one byte larger to hold the
     * language index.
     */
    public static void setData(int length, byte data[]) {
	sourceData = data;
	dataLength = length;
	optionsData = new byte[length + 1];
	copyData();
    }

    /**
     * Restores every default option byte; the trailing language byte is left as it was.
     */
    public static void copyData() {
	System.arraycopy(sourceData, 0, optionsData, 0, dataLength);
    }

    /**
     * Writes the current language into the trailing byte before saving; returns saveRecord's
     * status code.
     */
    public static int saveOptions() {
	optionsData[dataLength] = language;
	return saveRecord(optionsData, "options");
    }

    /**
     * Replaces optionsData with the stored array, whose trailing byte gives the saved language.
     */
    public static boolean loadOptions() {
	byte data[];
	if ((data = loadRecord("options")) != null) {
	    optionsData = data;
	    // setLanguage runs while language still holds the old value, so its early-return check
	    // sees a change and reloads the strings.
	    if (language != optionsData[dataLength]) {
		setLanguage(optionsData[dataLength]);
		language = optionsData[dataLength];
	    }
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Masking returns 0..255, so a stored byte of -1 reads as 255.
     */
    public static final int getOption(int index) {
	return optionsData[index] & 0xff;
    }

    public static final void setOption(int index, int value) {
	optionsData[index] = (byte) value;
    }

    /**
     * Any nonzero value becomes 0 and zero becomes 1.
     */
    public static void toggleOption(int index) {
	byte current = optionsData[index];
	optionsData[index] = current != 0 ? (byte) 0 : (byte) 1;
    }

    /**
     * Each of the three tables is preceded by a short count: asin and sin entries are shorts, sqrt
     * entries are single bytes. Any read error is swallowed, which can leave a table partly filled
     * or still null.
     */
    public static void loadMathTables() {
	InputStream input = getResource("/math.raw");
	DataInputStream reader = new DataInputStream(input);
	try {
	    short count;
	    asinTable = new short[count = reader.readShort()];
	    for (int i = 0; i < count; i++)
		asinTable[i] = reader.readShort();

	    short count2;
	    sinTable = new short[count2 = reader.readShort()];
	    for (int i = 0; i < count2; i++)
		sinTable[i] = reader.readShort();

	    short count3;
	    sqrtTable = new int[count3 = reader.readShort()];
	    for (int i = 0; i < count3; i++)
		sqrtTable[i] = reader.read();
	} catch (Exception e) {
	} finally {
	    try {
		reader.close();
		input.close();
	    } catch (Exception e) {
	    }
	}
    }

    public static final int sign(int x) {
	if (x > 0)
	    return 1;
	if (x < 0)
	    return -1;
	else
	    return 0;
    }

    /**
     * Folds any int into 0..limit-1 with wrap; for limit 10, -3 gives 7 and 23 gives 3. limit must
     * be at least 1, or the period of zero divides by zero for values outside the range.
     */
    public static final int nextBounded(Random r, int limit) {
	return wrap(r.nextInt(), 0, limit - 1);
    }

    public static final void seedRandom(long seed) {
	random.setSeed(seed);
    }

    public static final int nextRandom() {
	return random.nextInt();
    }

    public static final int randomBelow(int limit) {
	return nextBounded(random, limit);
    }

    /**
     * Inclusive at both ends: min 3 and max 5 gives 3 + randomBelow(3), so 3, 4 or 5.
     */
    public static final int randomRange(int min, int max) {
	return min + randomBelow((max - min) + 1);
    }

    public static final int clamp(int n, int lo, int hi) {
	return Math.min(Math.max(n, lo), hi);
    }

    /**
     * Folds n into the inclusive range lo..hi with period hi-lo+1; for lo 0 and hi 9, n = 23 loses
     * 2 periods and gives 3, and n = -3 gains 1 period and gives 7.
     */
    public static final int wrap(int n, int lo, int hi) {
	if (n > hi)
	    return n - ((n - lo) / ((hi - lo) + 1)) * ((hi - lo) + 1);
	if (n < lo)
	    return n + ((hi - n) / ((hi - lo) + 1)) * ((hi - lo) + 1);
	else
	    return n;
    }

    /**
     * Half-open range lo..hi-1 with period hi-lo; n = -1 with lo 0 and hi 4096 gives 4095. An
     * empty or reversed range returns lo.
     */
    public static final int wrapRange(int n, int lo, int hi) {
	int range;
	if ((range = hi - lo) <= 0)
	    return lo;
	int result;
	if ((result = (n - lo) % range) < 0)
	    result += range;
	return result + lo;
    }

    /**
     * Returns only the correction wrap would apply, so wrap(n, lo, hi) equals n plus this value.
     */
    public static final int wrapDelta(int n, int lo, int hi) {
	if (n > hi)
	    return -((n - lo) / ((hi - lo) + 1)) * ((hi - lo) + 1);
	if (n < lo)
	    return ((hi - n) / ((hi - lo) + 1)) * ((hi - lo) + 1);
	else
	    return 0;
    }

    private static int max3(int a, int b, int c) {
	return Math.max(a, Math.max(b, c));
    }

    public static final int max4(int a, int b, int c, int d) {
	return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static final int min4(int a, int b, int c, int d) {
	return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * The whole sum is halved because + binds tighter than >>: (3, 4) gives (3+4+4)>>1 = 5, exact,
     * while (1, 1) gives 1 against a true 1.41.
     */
    public static final int approxLength2(int x, int y) {
	int ax = Math.abs(x);
	int ay = Math.abs(y);
	return ax + ay + Math.max(ax, ay) >> 1;
    }

    /**
     * Same estimate in 3D: (1, 2, 2) gives (1+2+2+2)>>1 = 3, the exact length.
     */
    private static int approxLength3(int x, int y, int z) {
	int ax = Math.abs(x);
	int ay = Math.abs(y);
	int az = Math.abs(z);
	return ax + ay + az + max3(ax, ay, az) >> 1;
    }

    /**
     * Approximate Euclidean distance with no square root, using the estimate above.
     */
    public static final int distance(Vector3 a, Vector3 b) {
	return approxLength3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static final int approxLength(Vector3 v) {
	int ax = Math.abs(v.x);
	int ay = Math.abs(v.y);
	int az = Math.abs(v.z);
	return ax + ay + az + max3(ax, ay, az) >> 1;
    }

    private static int maxAbs3(int x, int y, int z) {
	return max3(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    public static final int chebyshev(int x, int y) {
	return Math.max(Math.abs(x), Math.abs(y));
    }

    public static final int chebyshevDistance(int ax, int ay, int bx, int by) {
	return chebyshev(ax - bx, ay - by);
    }

    public static final int manhattan(int x, int y) {
	return Math.abs(x) + Math.abs(y);
    }

    /**
     * Adds or subtracts whole turns of 4096 until the angle lies in minAngle..maxAngle; the window
     * should span at least 4095 for the loops to settle.
     */
    public static final int wrapAngle(int angle, int minAngle, int maxAngle) {
	while (angle < minAngle)
	    angle += 4096;
	while (angle > maxAngle)
	    angle -= 4096;
	return angle;
    }

    /**
     * Uses asin of the smaller component to stay in the table's accurate range: if |x| > |y| it
     * returns asin(y), negated when x <= 0. Otherwise it returns a quarter turn (1024) minus
     * asin(x), with asin(x) negated when y <= 0.
     */
    public static final int angleOf(int x, int y) {
	if (Math.abs(x) > Math.abs(y))
	    if (x > 0)
		return asinFixed(y);
	    else
		return -asinFixed(y);
	return 1024 - (y <= 0 ? -asinFixed(x) : asinFixed(x));
    }

    /**
     * Input is clamped to -4096..4096 (-1.0..1.0), shifted right by two and offset by 1024, so
     * -4096, 0 and 4096 map to table slots 0, 1024 and 2048.
     */
    public static final int asinFixed(int x) {
	int idx = clamp(x, -4096, 4096) >> 2;
	idx += 1024;
	idx = clamp(idx, 0, asinTable.length);
	return asinTable[idx];
    }

    // angles are 0..4095 per turn; the table holds one quarter wave
    public static final int sinFixed(int angle) {
	// After wrapping into 0..4095, angle >> 10 is always 0..3, so the default branch is never
	// taken. Mirrored quadrants read the table backwards: 1536 reads sinTable[512] and 3000 reads
	// -sinTable[952]. sinTable needs indices 0..1024.
	switch ((angle = wrapAngle(angle, 0, 4095)) >> 10) {
	default:
	    return 0;

	case 0:
	    return sinTable[angle];

	case 1:
	    return sinTable[2048 - angle];

	case 2:
	    return -sinTable[angle - 2048];

	case 3:
	    return -sinTable[4096 - angle];
	}
    }

    /**
     * A quarter turn ahead: cos(a) = sin(a + 1024).
     */
    public static final int cosFixed(int angle) {
	return sinFixed(angle + 1024);
    }

    /**
     * Fills a 2x2 rotation matrix in the order rotatePoint expects: [cos, sin, -sin, cos].
     */
    public static final void sinCos(int out[], int angle) {
	int cos = cosFixed(angle);
	int sin = sinFixed(angle);
	out[0] = cos;
	out[1] = sin;
	out[2] = -sin;
	out[3] = cos;
    }

    /**
     * Computes x' = cos*x - sin*y and y' = sin*x + cos*y, dropping the 12-bit matrix scale with >>
     * 12; coordinates much above 2^18 can overflow the int products.
     */
    public static final void rotatePoint(int m[], Vec2 point) {
	int nx = (m[0] * point.x + m[2] * point.y) >> 12;
	int ny = (m[1] * point.x + m[3] * point.y) >> 12;
	point.x = nx;
	point.y = ny;
    }

    /**
     * temp is used as scratch: it gets the cross of unitY and a, is normalized, and dest then gets
     * the cross of a and temp.
     */
    public static final void cross(Vector3 a, Vector3 dest, Vector3 temp) {
	temp.cross(unitY, a);
	temp.normalize();
	dest.cross(a, temp);
    }

    /**
     * Overwrites a as well as dest: a is replaced by the normalized cross of dest and b.
     */
    public static final void project(Vector3 a, Vector3 b, Vector3 dest) {
	dest.cross(unitY, a);
	a.cross(dest, b);
	a.normalize();
	dest.cross(b, a);
    }

    /**
     * Fixed-point square: 2048 (0.5) gives 1024 (0.25); |x| above 46340 overflows before the
     * shift.
     */
    public static final int square(int x) {
	return x * x >> 12;
    }

    // squares the value (exp - 1) times in fixed point
    public static final int powFixed(int base, int exp) {
	// Gives base raised to 2^(exp-1): with base 2048 (0.5) and exp 3 it gives 2048, then 1024,
	// then 256 (0.0625). An exp of 1 or less returns base unchanged.
	int result = base;
	for (int i = 1; i < exp; i++)
	    result = result * result >> 12;

	return result;
    }

    /**
     * Integer square root: a table lookup on the top bits gives a seed, shifted back to scale,
     * then one or two Newton steps (g + n/g) / 2 refine it, and the result drops by one if its
     * square exceeds n. For example n = 1,000,000 takes sqrtTable[244] << 2, near 1000. Negative n
     * returns -1.
     */
    public static final int sqrtFixed(int n) {
	if (n >= 65536) {
	    if (n >= 0x1000000) {
		int g;
		int scale;
		if (n >= 0x10000000) {
		    if (n >= 0x40000000) {
			g = sqrtTable[n >> 24];
			scale = 8;
		    } else {
			g = sqrtTable[n >> 22];
			scale = 7;
		    }
		} else if (n >= 0x4000000) {
		    g = sqrtTable[n >> 20];
		    scale = 6;
		} else {
		    g = sqrtTable[n >> 18];
		    scale = 5;
		}
		// Undoes the bits dropped before the lookup: a shift of 2k on n is matched by a shift of k
		// on the root, plus the table's factor of 16.
		g <<= scale;
		int g2;
		int g3;
		return (g3 = (g2 = g + 1 + n / g >> 1) + 1 + n / g2 >> 1) * g3 <= n ? g3 : g3 - 1;
	    }
	    int g;
	    int scale;
	    if (n >= 0x100000) {
		if (n >= 0x400000) {
		    g = sqrtTable[n >> 16];
		    scale = 4;
		} else {
		    g = sqrtTable[n >> 14];
		    scale = 3;
		}
	    } else if (n >= 0x40000) {
		g = sqrtTable[n >> 12];
		scale = 2;
	    } else {
		g = sqrtTable[n >> 10];
		scale = 1;
	    }
	    g <<= scale;
	    int g2;
	    return (g2 = g + 1 + n / g >> 1) * g2 <= n ? g2 : g2 - 1;
	}
	if (n >= 256) {
	    int g;
	    if (n >= 4096) {
		if (n >= 16384) {
		    g = sqrtTable[n >> 8];
		} else {
		    g = sqrtTable[n >> 6];
		    g >>= 1;
		}
	    } else if (n >= 1024) {
		g = sqrtTable[n >> 4];
		g >>= 2;
	    } else {
		g = sqrtTable[n >> 2];
		g >>= 3;
	    }
	    int g2;
	    return (g2 = g + 1) * g2 <= n ? g2 : g2 - 1;
	}
	// Below 256 the table is indexed directly, and >> 4 removes its factor of 16.
	if (n >= 0)
	    return sqrtTable[n] >> 4;
	else
	    return -1;
    }

    /**
     * Same seed as sqrtFixed but with no Newton refinement, so the low bits are coarse; above 2^30
     * the result moves in steps of 256.
     */
    public static final int sqrtFixedScaled(int n) {
	if (n >= 65536) {
	    if (n >= 0x1000000) {
		if (n >= 0x10000000) {
		    if (n >= 0x40000000)
			return sqrtTable[n >> 24] << 8;
		    else
			return sqrtTable[n >> 22] << 7;
		}
		if (n >= 0x4000000)
		    return sqrtTable[n >> 20] << 6;
		else
		    return sqrtTable[n >> 18] << 5;
	    }
	    if (n >= 0x100000) {
		if (n >= 0x400000)
		    return sqrtTable[n >> 16] << 4;
		else
		    return sqrtTable[n >> 14] << 3;
	    }
	    if (n >= 0x40000)
		return sqrtTable[n >> 12] << 2;
	    else
		return sqrtTable[n >> 10] << 1;
	}
	if (n >= 256) {
	    if (n >= 4096) {
		if (n >= 16384)
		    return sqrtTable[n >> 8];
		else
		    return sqrtTable[n >> 6] >> 1;
	    }
	    if (n >= 1024)
		return sqrtTable[n >> 4] >> 2;
	    else
		return sqrtTable[n >> 2] >> 3;
	}
	if (n >= 0)
	    return sqrtTable[n] >> 4;
	else
	    return -1;
    }

    /**
     * Largest per-axis difference (Chebyshev distance in 3D).
     */
    public static final int maxDistance(Vector3 a, Vector3 b) {
	return maxAbs3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Squares are summed in int, which overflows once components pass about 46340.
     */
    private static int lengthOf2D(Vec2 v) {
	return sqrtFixedScaled(v.x * v.x + v.y * v.y);
    }

    /**
     * Scales v to length 4096. For (3000, 4000) the length is about 5000, giving about (2457,
     * 3276). A zero vector makes len 0 and the division throws ArithmeticException.
     */
    public static final void normalize2D(Vec2 v) {
	int scale;
	// pre-scale large vectors so the squared length fits in an int
	if ((scale = chebyshev(v.x, v.y)) > 40000) {
	    // The shift happens in int, so very large components can still overflow here.
	    v.x = (v.x << 12) / scale;
	    v.y = (v.y << 12) / scale;
	}
	int len = lengthOf2D(v);
	v.x = (v.x << 12) / len;
	v.y = (v.y << 12) / len;
    }

    public static final int writeTriple(int data[], int pos, int a, int b, int c) {
	data[pos++] = a;
	data[pos++] = b;
	data[pos++] = c;
	return pos;
    }

    public static final int writePair(int data[], int pos, int a, int b) {
	data[pos++] = a;
	data[pos++] = b;
	return pos;
    }

    /**
     * Soft-key height is fixed at 15 and scrolling resets to zero, so contentBottom is the screen
     * height minus 15 and canScrollUp is false.
     */
    public static final void setSize(int w, int h, Canvas canvas) {
	width = w;
	height = h;
	softkeyHeight = 15;
	scrollOffset = 0;
	canScrollUp = scrollOffset > 0;
	hasSoftkeys = softkeyHeight > 0;
	scrollStart = scrollOffset;
	contentBottom = getHeight() - softkeyHeight;
    }

    public static final void setGraphics(Graphics g) {
	screenGraphics = g;
    }

    /**
     * isOffscreen always returns false, so this returns the screen Graphics.
     */
    public static final Graphics getGraphics() {
	if (isOffscreen())
	    return offscreenGraphics;
	else
	    return screenGraphics;
    }

    public static final boolean isOffscreen() {
	return false;
    }

    /**
     * Width and height swap places when drawing offscreen, as they do in getWidth.
     */
    public static final int getHeight() {
	if (isOffscreen())
	    return width;
	else
	    return height;
    }

    public static final int getWidth() {
	if (isOffscreen())
	    return height;
	else
	    return width;
    }

    /**
     * Copies the offscreen image to the screen only in offscreen mode; otherwise it does nothing.
     */
    public static final void flush() {
	if (isOffscreen())
	    screenGraphics.drawRegion(overlayImage, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), 6, 0, 0, 20);
    }

    /**
     * Aims at 70 ms per frame: if 50 ms have passed since the last call it sleeps 20, and it never
     * sleeps less than 5. The time is taken after sleeping, so the next call measures only the
     * frame's own work.
     */
    public static final void frameDelay() {
	long delay = 70L;
	if (lastFrameTime != -1L) {
	    delay -= System.currentTimeMillis() - lastFrameTime;
	    if (delay < 5L)
		delay = 5L;
	}
	sleep(delay);
	lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Counts calls per wall-clock second; fps holds the count from the last completed window, and
     * the first call only opens a window.
     */
    public static final void updateFps() {
	frameCount++;
	long now = System.currentTimeMillis();
	if (fpsWindowStart < 0L)
	    fpsWindowStart = now;
	else if (now - fpsWindowStart >= 1000L) {
	    fps = frameCount;
	    fpsWindowStart = now;
	    frameCount = 0;
	}
	if (showFps) {
	    // Changes textColor for later drawText calls too; the text is anchored TOP|RIGHT (24) at
	    // the right edge.
	    setTextColor(-65536);
	    drawTextAligned(width, -1, (new StringBuffer()).append("Fps ").append(fps).toString(), 24);
	}
    }

    public static final void setTextColor(int color) {
	textColor = color;
    }

    public static final void drawText(int x, int y, String text) {
	drawTextAligned(x, y, text, 20);
    }

    /**
     * Resets the clip to the full screen, then draws a black copy offset one pixel down and right
     * as a shadow under the coloured text.
     */
    private static void drawTextAligned(int x, int y, String text, int anchor) {
	screenGraphics.setClip(0, 0, width, height);
	screenGraphics.setColor(-16777216);
	screenGraphics.drawString(text, x + 1, y + 1, anchor);
	screenGraphics.setColor(textColor);
	screenGraphics.drawString(text, x, y, anchor);
    }

    public static final void showImageResource(int imageIndex) {
	drawCenteredImage(AssetCache.loadImage(imageIndex));
    }

    private static void drawCenteredImage(Image image) {
	getGraphics().setColor(backgroundColor);
	getGraphics().fillRect(0, 0, getWidth(), getHeight());
	// + and - bind tighter than >>, so each offset is half the leftover space: a 100-pixel image
	// on a 240-pixel screen sits at x 70.
	getGraphics().drawImage(image, getWidth() - image.getWidth() >> 1, getHeight() - image.getHeight() >> 1, 20);
	flush();
    }

    /**
     * Keeps one record per store: an empty store gets a new record, otherwise the first enumerated
     * record is overwritten. Returns 0 on success, 1 when storage is full and 3 for other store
     * errors. The store is closed in every case.
     */
    public static int saveRecord(byte data[], String recordName) {
	RecordStore store = null;
	try {
	    RecordEnumeration enum_;
	    if ((enum_ = (store = RecordStore.openRecordStore(recordName, true)).enumerateRecords(null, null, false)).numRecords() == 0)
		store.addRecord(data, 0, data.length);
	    else
		store.setRecord(enum_.nextRecordId(), data, 0, data.length);
	    return 0;
	} catch (RecordStoreFullException e) {
	    return 1;
	} catch (RecordStoreException e) {
	    return 3;
	} finally {
	    try {
		if (store != null)
		    store.closeRecordStore();
	    } catch (RecordStoreException e) {
	    }
	}
    }

    /**
     * Returns data only when the store holds exactly one record; a missing store, an empty store
     * or several records all give null.
     */
    private static byte[] loadRecord(String recordName) {
	byte data[] = null;
	RecordStore store = null;
	try {
	    RecordEnumeration enum_;
	    if ((enum_ = (store = RecordStore.openRecordStore(recordName, false)).enumerateRecords(null, null, false)).numRecords() == 1)
		data = store.getRecord(enum_.nextRecordId());
	    return data;
	} catch (RecordStoreNotFoundException e) {
	    return null;
	} catch (RecordStoreException e) {
	    return null;
	} finally {
	    try {
		if (store != null)
		    store.closeRecordStore();
	    } catch (RecordStoreException e) {
	    }
	}
    }

    /**
     * Copies the single record into the caller's array from offset 0. Returns 0 even when the
     * record count is not one and nothing was copied, 2 when the store is missing and 3 on other
     * errors.
     */
    public static int readRecord(byte data[], String recordName) {
	RecordStore store = null;
	try {
	    RecordEnumeration enum_;
	    if ((enum_ = (store = RecordStore.openRecordStore(recordName, false)).enumerateRecords(null, null, false)).numRecords() == 1)
		store.getRecord(enum_.nextRecordId(), data, 0);
	    return 0;
	} catch (RecordStoreNotFoundException e) {
	    return 2;
	} catch (RecordStoreException e) {
	    return 3;
	} finally {
	    try {
		if (store != null)
		    store.closeRecordStore();
	    } catch (RecordStoreException e) {
	    }
	}
    }

    public static final void reloadLanguage() {
	setLanguage(language);
    }

    /**
     * Skips reloading only when strings are already loaded for the same index. The arrays are
     * sized from the first file loaded, so later language files must not hold more strings than
     * that one.
     */
    public static final void setLanguage(int languageIndex) {
	if (strings != null && languageIndex == language)
	    return;
	// Set before reading, so if loading fails language already names the new file while strings
	// may hold a mix of old and new text.
	language = (byte) languageIndex;
	InputStream input = getResource(languageFiles[languageIndex]);
	DataInputStream reader = new DataInputStream(input);
	try {
	    int count = reader.readInt();
	    if (strings == null)
		strings = new String[count];
	    if (wrappedStrings == null)
		wrappedStrings = new String[count][];
	    else
		clearStringCache();
	    if (sourceStrings == null)
		sourceStrings = new String[11];
	    for (int i = 0; i < count; i++)
		strings[i] = reader.readUTF();

	} catch (Exception e) {
	} finally {
	    try {
		reader.close();
		input.close();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * maxWidth is used only when wrapping, so a cached result wrapped for another width is
     * returned unchanged.
     */
    public static String[] getStrings(int index, int maxWidth) {
	String result[] = wrappedStrings[index];
	// strings 3..13 may be replaced at runtime, so re-wrap them when they change
	if (index >= 3 && index <= 13 && sourceStrings[index - 3] != strings[index]) {
	    sourceStrings[index - 3] = strings[index];
	    result = null;
	}
	if (result == null) {
	    result = BitmapFont.wrapText(strings[index], maxWidth);
	    wrappedStrings[index] = result;
	}
	return result;
    }

    private static void clearStringCache() {
	for (int i = 0; i < wrappedStrings.length; i++)
	    wrappedStrings[i] = null;

    }

    // replaces %1..%9 markers with the given arguments
    private static final int substituteArgs(StringBuffer buffer, String replacements[]) {
	// The digit after % is 1-based: "Lap %1 of %2" with "2" and "3" becomes "Lap 2 of 3". At most
	// replacements.length markers are replaced, and a null argument just removes its marker.
	int count = 0;
	int replacementCount = replacements.length;
	// Scanning resumes at the second character of an inserted argument, so % markers inside an
	// argument can also be substituted.
	for (int i = 0; i < buffer.length() - 1 && count < replacementCount; i++)
	    if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1))) {
		int argIndex = buffer.charAt(i + 1) - 48 - 1;
		buffer.deleteCharAt(i);
		buffer.deleteCharAt(i);
		if (replacements[argIndex] != null)
		    buffer.insert(i, replacements[argIndex]);
		count++;
	    }

	return count;
    }

    public static final String format(int stringIndex, String a, String b, String c, String d) {
	StringBuffer buffer = new StringBuffer(strings[stringIndex]);
	formatArgs[0] = a;
	formatArgs[1] = b;
	formatArgs[2] = c;
	formatArgs[3] = d;
	substituteArgs(buffer, formatArgs);
	return buffer.toString();
    }

    private static String format(int stringIndex, String a, String b, String c) {
	StringBuffer buffer = new StringBuffer(strings[stringIndex]);
	formatArgs[0] = a;
	formatArgs[1] = b;
	formatArgs[2] = c;
	substituteArgs(buffer, formatArgs);
	return buffer.toString();
    }

    public static final String format(int stringIndex, String a, String b) {
	StringBuffer buffer = new StringBuffer(strings[stringIndex]);
	formatArgs[0] = a;
	formatArgs[1] = b;
	substituteArgs(buffer, formatArgs);
	return buffer.toString();
    }

    public static final String format(int stringIndex, String a) {
	StringBuffer buffer = new StringBuffer(strings[stringIndex]);
	formatArgs[0] = a;
	substituteArgs(buffer, formatArgs);
	return buffer.toString();
    }

    /**
     * -1 shows "??" in all three fields and other negatives count as zero. For 83456 ms the fields
     * are minutes "01", seconds "23" and hundredths "45", each zero-padded to two digits, with
     * minutes capped at 99.
     */
    public static final String formatTime(int millis) {
	if (millis == -1)
	    return format(147, "??", "??", "??");
	if (millis < 0)
	    millis = 0;
	int totalSeconds = millis / 1000;
	int centiseconds = (millis - totalSeconds * 1000) / 10;
	int totalMinutes = totalSeconds / 60;
	int seconds = totalSeconds - totalMinutes * 60;
	if (totalMinutes > 99)
	    totalMinutes = 99;
	String m = (new StringBuffer()).append(totalMinutes >= 10 ? "" : "0").append(totalMinutes).toString();
	String s = (new StringBuffer()).append(seconds >= 10 ? "" : "0").append(seconds).toString();
	String cs = (new StringBuffer()).append(centiseconds >= 10 ? "" : "0").append(centiseconds).toString();
	return format(147, m, s, cs);
    }

    /**
     * drawToast removes 75 per call, so the message shows for 14 calls.
     */
    public static void showToast(String text) {
	toastTimer = 1000;
	toastText = text;
    }

    public static void drawToast()
    {
        if(toastTimer > 0)
        {
            getGraphics().setColor(0xffff0000);
            // A strip one font line high at the vertical middle, with text anchored TOP|HCENTER
            // (17).
            getGraphics().fillRect(0, getHeight() >> 1, getWidth(), getGraphics().getFont().getHeight());
            getGraphics().setColor(0xffffff00);
            getGraphics().drawString(toastText, getWidth() >> 1, getHeight() >> 1, 17);
            toastTimer -= 75;
        }
    }

    public static void initTextFields()
    {
        for(int i = 0; i < MAX_FIELDS; i++)
            textFieldBuffers[i] = new StringBuffer();

    }

    /**
     * Marks the slot active with caps on and numeric mode off; the blink flag and maximum length
     * are not changed here.
     */
    private static void resetTextField(int state[])
    {
        state[0] = 1;
        state[10] = -20705;
        state[11] = 0xffffffff;
        state[1] = 0;
        state[3] = 0;
        state[9] = 0;
        state[7] = 1;
        state[6] = 0;
        state[4] = 0;
        state[5] = 0;
        state[12] = 0;
    }

    /**
     * Returns the first free slot with an emptied buffer, or -1 when both slots are in use.
     */
    public static int allocTextField()
    {
        for(int i = 0; i < MAX_FIELDS; i++)
            if(textFieldStates[i][0] == 0)
            {
                resetTextField(textFieldStates[i]);
                textFieldBuffers[i].setLength(0);
                return i;
            }

        return -1;
    }

    /**
     * Returns -1 so a caller can clear its handle in the same statement; the buffer keeps its text
     * until the slot is allocated again.
     */
    public static int freeTextField(int state)
    {
        textFieldStates[state][0] = 0;
        return -1;
    }

    public static void setTextFieldColor(int state, int color)
    {
        textFieldStates[state][10] = color;
    }

    /**
     * Draws the frame, the input-mode label, the visible slice of text and the cursor, and returns
     * y plus lineHeight so fields can be stacked.
     */
    public static int drawTextField(int state, int x, int maxWidth, int y, int lineHeight, int fontImgId)
    {
        int s[] = textFieldStates[state];
        int modeWidth = BitmapFont.stringWidth("ABC");
        screenGraphics.setColor(s[10]);
        int space = maxWidth - modeWidth;
        // The frame width leaves room for the mode label, and its height uses the absolute line
        // height.
        screenGraphics.drawRect(x - 2, y - 2, maxWidth - modeWidth, Math.abs(lineHeight));
        // input mode indicator to the right of the box
        BitmapFont.drawString(s[9] == 1 ? "123" : s[7] == 1 ? "ABC" : "abc", screenGraphics, (x + 1) + maxWidth - modeWidth, y, fontImgId);
        String text = textFieldBuffers[state].toString();
        // scroll so that the cursor stays visible
        if(s[1] >= s[12])
        {
            int width = BitmapFont.stringWidthRange(text, s[12], s[1] + 1);
            for(; width > space; s[12]++)
                width -= BitmapFont.charWidth(text.charAt(s[12]));

        } else
        {
            s[12] = s[1];
        }
        // Trims characters from the end until the slice from the first visible character fits in
        // the space.
        int endPos = text.length();
        int width = BitmapFont.stringWidthRange(text, s[12], endPos);
        for(; width > space; endPos--)
            width -= BitmapFont.charWidth(text.charAt(endPos - 1));

        // Only while the blink flag is on: a filled block covers the character under the cursor,
        // and past the end a vertical line is drawn instead.
        if(s[2] == 1)
        {
            screenGraphics.setColor(s[11]);
            int cx = x;
            int ci = s[1];
            for(int i = s[12]; i < ci; i++)
                cx += BitmapFont.charWidth(textFieldBuffers[state].charAt(i));

            if(ci < textFieldBuffers[state].length())
            {
                int cw = BitmapFont.charWidth(textFieldBuffers[state].charAt(ci));
                screenGraphics.fillRect(cx, y - 1, cw, Math.abs(lineHeight));
            } else
            {
                screenGraphics.drawLine(cx, y - 1, cx, (y - lineHeight) - 2);
            }
        }
        BitmapFont.drawStringClipped(text, screenGraphics, x, y, fontImgId, 0, 0, s[12], endPos);
        return y + lineHeight;
    }

    public static void setCursorVisible(int state, boolean visible)
    {
        textFieldStates[state][2] = visible ? 1 : 0;
    }

    /**
     * Clears the pending multi-tap letter: timer, last key and letter index.
     */
    private static void resetMultiTap(int state)
    {
        int s[];
        (s = textFieldStates[state])[6] = 0;
        s[4] = 0;
        s[5] = 0;
    }

    /**
     * Overwrites the character at the cursor rather than inserting, and writes nothing once the
     * cursor reaches the maximum length in s[8].
     */
    private static void appendChar(int state, char ch)
    {
        int s[];
        // A letter still pending from multi-tap is committed first by moving the cursor past it.
        if((s = textFieldStates[state])[6] > 0)
        {
            s[1]++;
            resetMultiTap(state);
        }
        if(s[1] < s[8])
        {
            setCharOrAppend(textFieldBuffers[state], s[1], ch);
            s[1]++;
        }
    }

    // cycles through the letters of a key on repeated presses
    private static void multiTapChar(int state, int key, int keyIdx)
    {
        // A different key commits any pending letter and starts at the key's first letter; the
        // same key advances the letter index. Key 2 ("abc2") gives a, b, c, 2, then a again. Each
        // press rewrites the letter at the cursor and restarts the one-second commit timer.
        int s[] = textFieldStates[state];
        StringBuffer buffer = textFieldBuffers[state];
        if(s[4] != key)
        {
            s[4] = key;
            s[5] = 0;
            if(s[6] > 0)
                s[1]++;
        } else
        {
            s[5]++;
            if(s[5] >= keyChars[keyIdx].length())
                s[5] = 0;
        }
        // At the length limit the cursor is pinned to the limit and no letter is written.
        if(s[1] >= s[8])
        {
            s[1] = s[8];
            return;
        }
        s[6] = 1000;
        setCharOrAppend(buffer, s[1], keyChars[keyIdx].charAt(s[5]));
        // The case flag s[7] decides whether the letter is shown upper or lower case.
        toggleCase(buffer, s[1], s[7] != 0);
    }

    /**
     * Called once per 75 ms frame. The cursor blinks every 300 ms, and a pending letter commits
     * when its timer runs out. The else-if chain takes at most one key per frame, in the order
     * shown.
     */
    public static void updateTextField(int state, Event event)
    {
        int s[] = textFieldStates[state];
        StringBuffer buffer = textFieldBuffers[state];
        s[3] -= 75;
        if(s[3] < 0)
        {
            s[3] = 300;
            s[2] = 1 - s[2];
        }
        int deltaPos = 0;
        // Event bit 16384 moves the cursor back and bit 32768 moves it forward.
        if(event.isKeyDown(16384))
            deltaPos = -1;
        else
        if(event.isKeyDown(32768))
            deltaPos = 1;
        // When the multi-tap timer expires, the cursor steps past the pending letter, which keeps
        // it.
        if(s[6] > 0)
        {
            s[6] -= 75;
            if(s[6] <= 0)
            {
                s[1]++;
                resetMultiTap(state);
            }
        }
        // Keeps the cursor between 0 and the buffer length, so one position past the last
        // character is allowed.
        s[1] = clamp(s[1] + deltaPos, 0, buffer.length());
        boolean numMode = s[9] == 1;
        // Bits 1 and 2 insert '0' and '1'; bits 4 through 512 are keys 2..9, typed as digits in
        // numeric mode and as multi-tap letters otherwise.
        if(event.isKeyDown(1))
            appendChar(state, '0');
        else
        if(event.isKeyDown(2))
            appendChar(state, '1');
        else
        if(!numMode && event.isKeyDown(1024))
            appendChar(state, '_');
        else
        if(event.isKeyDown(4))
        {
            if(numMode)
                appendChar(state, '2');
            else
                multiTapChar(state, 4, 0);
        } else
        if(event.isKeyDown(8))
        {
            if(numMode)
                appendChar(state, '3');
            else
                multiTapChar(state, 8, 1);
        } else
        if(event.isKeyDown(16))
        {
            if(numMode)
                appendChar(state, '4');
            else
                multiTapChar(state, 16, 2);
        } else
        if(event.isKeyDown(32))
        {
            if(numMode)
                appendChar(state, '5');
            else
                multiTapChar(state, 32, 3);
        } else
        if(event.isKeyDown(64))
        {
            if(numMode)
                appendChar(state, '6');
            else
                multiTapChar(state, 64, 4);
        } else
        if(event.isKeyDown(128))
        {
            if(numMode)
                appendChar(state, '7');
            else
                multiTapChar(state, 128, 5);
        } else
        if(event.isKeyDown(256))
        {
            if(numMode)
                appendChar(state, '8');
            else
                multiTapChar(state, 256, 6);
        } else
        if(event.isKeyDown(512))
        {
            if(numMode)
                appendChar(state, '9');
            else
                multiTapChar(state, 512, 7);
        } else
        if(!numMode && event.isKeyDown(2048))
        {
            // Flips the caps flag and re-cases a pending letter at once.
            s[7] = 1 - s[7];
            if(s[6] > 0)
                toggleCase(buffer, s[1], s[7] != 0);
        } else
        if(event.isKeyDown(0x800000))
            if(s[1] < buffer.length())
                buffer.deleteCharAt(s[1]);
            else
            if(buffer.length() > 0)
            {
                // At the end of the text delete acts as backspace and removes the last character.
                s[1]--;
                buffer.deleteCharAt(s[1]);
            }
    }

    public static int nextProgressStep()
    {
        progressSteps++;
        return progressSteps;
    }

    public static void drawProgressBar()
    {
        // The bar is 80% of the width and 4% of the height, placed at 10% from the left and 90%
        // down the screen.
        int barWidth = getWidth() * 80 / 100;
        int barHeight = getHeight() * 4 / 100;
        int barX = getWidth() * 10 / 100;
        int barY = getHeight() * 90 / 100;
        Graphics g;
        (g = getGraphics()).setColor(0x7f3f07);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        int fillHeight = getHeight() * 2 / 100;
        int heightDiff = barHeight - fillHeight;
        // The inner fill keeps at least 4 pixels total margin and an even one, so it centres
        // exactly: at height 320 the bar is 12 high at y 288 and the fill is 6 high at y 291.
        if(heightDiff < 4)
        {
            fillHeight -= 4 - heightDiff;
            heightDiff = 4;
        } else
        if((heightDiff & 1) != 0)
        {
            fillHeight++;
            heightDiff--;
        }
        int fillY = barY + (heightDiff >> 1);
        int maxWidth = getWidth() * 78 / 100;
        int widthDiff = barWidth - maxWidth;
        if(widthDiff < 4)
        {
            maxWidth -= 4 - widthDiff;
            widthDiff = 4;
        } else
        if((widthDiff & 1) != 0)
        {
            maxWidth++;
            widthDiff--;
        }
        int fillX = barX + (widthDiff >> 1);
        // At width 240 the fill area is 188 wide from x 26, so 3 steps fill 3*10*188/100 = 56
        // pixels.
        int fillWidth = (progressSteps * 10 * maxWidth) / 100;
        if(fillWidth > 0)
        {
            g.setColor(0xffaf1f);
            g.fillRect(fillX, fillY, fillWidth, fillHeight);
        }
        flush();
    }

    public static void drawBanner(String text, int color, int y)
    {
        getGraphics().setColor(color);
        // A full-width strip four pixels taller than a font line, with text centred two pixels
        // below its top.
        getGraphics().fillRect(0, y, getWidth(), BitmapFont.getLineHeight() + 4);
        BitmapFont.drawStringAligned(text, getGraphics(), getWidth() >> 1, y + 2, 9, 2);
        flush();
    }

    public static boolean isOnscreen()
    {
        if(!isOffscreen())
            return true;
        else
        return false;
    }

    /**
     * Counts the five language slots that pass isLanguageAvailable, once, then reuses the count.
     */
    public static int countLanguages()
    {
        if(languageCount == 0)
            for(int i = 0; i < 5; i++)
                if(isLanguageAvailable(i))
                    languageCount++;

        return languageCount;
    }

    public static boolean isLanguageAvailable(int index)
    {
        String langStr;
        // Without the language property every language is offered.
        if((langStr = midlet.getAppProperty("UNITYLANGUAGE")) == null)
            return true;
        // When the community property is present only language 0 is offered, whatever the language
        // property says.
        if(midlet.getAppProperty("OPERATORCOMMUNITY") != null)
            if(0 == index)
                return true;
            else
                return false;
        // Otherwise a language is offered if its two-letter code appears anywhere in the property
        // string.
        switch(index)
        {
        case 0:
            if(langStr.indexOf("EN") != -1)
                return true;
            else
                return false;

        case 1:
            if(langStr.indexOf("FR") != -1)
                return true;
            else
                return false;

        case 2:
            if(langStr.indexOf("IT") != -1)
                return true;
            else
                return false;

        case 3:
            if(langStr.indexOf("DE") != -1)
                return true;
            else
                return false;

        case 4:
            if(langStr.indexOf("ES") != -1)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Returns the trimmed catalog URL property, or null when it is absent.
     */
    public static String getCatalogUrl()
    {
        String url;
        if((url = midlet.getAppProperty("UNITYGAMECATALOGURL")) != null)
            url = url.trim();
        return url;
    }

    public static boolean hasCatalog()
    {
        if(catalogUrl != null)
            return true;
        else
        return false;
    }

    /**
     * Action 0 opens the catalog URL through the platform and then exits the game, and any
     * exception there is ignored. Action 1 sets the exit URI from two application properties
     * joined together.
     */
    public static void launchTarget(int action)
    {
        try
        {
            if(action == 0 && (catalogUrl = getCatalogUrl()) != null)
            {
                midlet.platformRequest(catalogUrl);
                Flatout3D.instance.exit();
            }
        }
        catch(Exception e) { }
        if(action == 1)
        {
            StringBuffer uri = new StringBuffer();
            uri.append(midlet.getAppProperty("PCS-Game-Lobby-URI"));
            uri.append(midlet.getAppProperty("PCS-Game-Main"));
            com.sprintpcs.util.System.setExitURI(uri.toString());
        }
    }

    public static int getExitCode()
    {
        return exitCode;
    }

    // pools: 0 = Vector3, 1 = Vec2, 2 = SceneTransform; used as stacks
    private static final Object acquire(int pool)
    {
        // Hands out the next object in pool order and throws ArrayIndexOutOfBoundsException after
        // 15 Vector3, 15 Vec2 or 10 SceneTransform acquisitions without release.
        return objectPools[pool][poolIndex[pool]++];
    }

    /**
     * Ignores which object is returned and only decrements, so releases must mirror acquisitions
     * in reverse order.
     */
    private static final void release(int pool)
    {
        poolIndex[pool]--;
    }

    /**
     * Must run before any obtain call; it resets the indices and fills each pool with fresh
     * objects.
     */
    public static final void initPools()
    {
        for(int i = 0; i < 3; i++)
            poolIndex[i] = 0;

        objectPools[1] = new Vec2[15];
        for(int i = 0; i < 15; i++)
            objectPools[1][i] = new Vec2();

        objectPools[0] = new Vector3[15];
        for(int i = 0; i < 15; i++)
            objectPools[0][i] = new Vector3();

        objectPools[2] = new SceneTransform[10];
        for(int i = 0; i < 10; i++)
            objectPools[2][i] = new SceneTransform();

    }

    public static final Vec2 obtainPoint(int x, int y)
    {
        Vec2 point;
        (point = (Vec2)acquire(1)).set(x, y);
        return point;
    }

    public static final Vec2 copyOfPoint(Vec2 original)
    {
        Vec2 point;
        (point = (Vec2)acquire(1)).set(original.x, original.y);
        return point;
    }

    public static final Vec2 obtainBlankPoint()
    {
        return (Vec2)acquire(1);
    }

    /**
     * The argument is ignored; the most recently obtained point is freed.
     */
    public static final void releasePoint(Vec2 point)
    {
        release(1);
    }

    public static final Vector3 copyOfVector(Vector3 original)
    {
        Vector3 v;
        (v = (Vector3)acquire(0)).copyFrom(original);
        return v;
    }

    public static final Vector3 obtainVector(int x, int y, int z)
    {
        Vector3 v;
        (v = (Vector3)acquire(0)).set(x, y, z);
        return v;
    }

    public static final Vector3 obtainBlankVector()
    {
        return (Vector3)acquire(0);
    }

    /**
     * The argument is ignored; this frees the most recently obtained vector.
     */
    public static final void releaseVector(Vector3 v)
    {
        release(0);
    }

    public static final SceneTransform obtainTransform()
    {
        return (SceneTransform)acquire(2);
    }

    public static final SceneTransform copyOfTransform(SceneTransform original)
    {
        SceneTransform t;
        (t = (SceneTransform)acquire(2)).copyFrom(original);
        return t;
    }

    public static final void releaseTransform(SceneTransform t)
    {
        release(2);
    }

    /**
     * Keeps at most one loaded player: a different previous track is closed and cleared before the
     * new one is created from its resource as MIDI and realized. Failures are ignored.
     */
    private static void loadPlayer(int track)
    {
        String path = ResourcePaths.soundPaths[track];
        if(track != loadedTrack && loadedTrack != -1)
        {
            closePlayer(loadedTrack);
            players[loadedTrack] = null;
        }
        if(players[track] == null)
            try
            {
                players[track] = Manager.createPlayer(getResource(path), "audio/midi");
                loadedTrack = track;
                players[track].realize();
            }
            catch(Exception e)
            {
            }
    }

    private static boolean anyPlayerPlaying()
    {
        Player arr[] = players;
        for(int i = 0; i < ResourcePaths.soundPaths.length; i++)
            if(arr[i] != null && arr[i].getState() == Player.STARTED)
                return true;

        return false;
    }

    public static void playMusic(int type, boolean forceOverride)
    {
        // Option 2 enables music; a track starts only when nothing is playing, unless
        // forceOverride is set.
        if(getOption(2) > 0 && (!anyPlayerPlaying() || forceOverride))
            startPlayer(type);
    }

    /**
     * Switching tracks stops the old one first: stopTrack closes it if started, otherwise a
     * prefetched one is deallocated. The volume is then set to 20 on the 0..100 scale and playback
     * starts.
     */
    private static void startPlayer(int track)
    {
        if(pendingMusicSwitch)
        {
            pendingMusicSwitch = false;
            startPlayer(7);
        }
        if(track != musicTrack && musicTrack != -1)
        {
            stopTrack(musicTrack);
            deallocatePlayer(musicTrack);
        }
        musicTrack = track;
        if(players[track] == null)
            loadPlayer(track);
        if(players[track] != null)
            try
            {
                VolumeControl vc;
                if((vc = (VolumeControl)players[track].getControl("VolumeControl")) != null)
                    vc.setLevel(20);
                players[track].start();
            }
            catch(Exception e)
            {
            }
    }

    /**
     * Acts only on the current music track; any other track number is ignored.
     */
    public static void stopTrack(int track)
    {
        stopAndClose(track);
    }

    private static void stopAndClose(int track)
    {
        if(musicTrack != track)
            return;
        if(players[track] != null)
            try
            {
                // Only a started player is stopped, closed and cleared; players in other states
                // are left as they are.
                if(players[track].getState() == Player.STARTED)
                {
                    players[track].stop();
                    players[track].close();
                    players[track] = null;
                }
            }
            catch(Exception e)
            {
            }
    }

    private static void deallocatePlayer(int track)
    {
        if(players[track] != null)
            try
            {
                // A PREFETCHED player is dropped back to REALIZED.
                if(players[track].getState() == Player.PREFETCHED)
                    players[track].deallocate();
            }
            catch(Exception e)
            {
            }
    }

    private static void closePlayer(int track)
    {
        if(players[track] != null)
            players[track].close();
    }

    /**
     * Option 3 enables vibration. A request goes through if more than 500 ms passed since the
     * previous request or more than 1000 ms since the last accepted one. Requests every 400 ms at
     * 0, 400, 800 and 1200 vibrate only at 0 and 1200.
     */
    public static void vibrate(int durationMs)
    {
        if(getOption(3) == 0)
            return;
        long now;
        // skip requests that come too close together
        boolean allowed = (now = System.currentTimeMillis()) - lastVibrateTime > 500L || now - vibrateWindowStart > 1000L;
        // Updated even when the request is rejected, so a steady stream of requests is held to
        // about one vibration per second.
        lastVibrateTime = now;
        if(!allowed)
            return;
        vibrateWindowStart = now;
        try
        {
            Display.getDisplay(midlet).vibrate(durationMs);
        }
        catch(IllegalArgumentException e)
        {
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Closes and clears every player; musicTrack and loadedTrack keep their values.
     */
    public static void stopAllPlayers()
    {
        for(int i = 0; i < players.length; i++)
            if(players[i] != null)
                try
                {
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
                catch(Exception e)
                {
                }

    }

    /**
     * The image is a vertical strip of equal-height frames: a 64-pixel image with 4 frames draws
     * frame 2 from y 32 with height 16.
     */
    public static void drawImageFrame(Image image, int x, int y, int anchor, int frameIndex, int totalFrames)
    {
        int h;
        getGraphics().drawRegion(image, 0, (h = image.getHeight() / totalFrames) * frameIndex, image.getWidth(), h, 0, x, y, anchor);
    }

    public static void drawImageAt(Image image, int x, int y, int alignment)
    {
        getGraphics().drawImage(image, x, y, alignment);
    }

    /**
     * Both pooled vectors are released in reverse order of acquisition, as the pool stack
     * requires.
     */
    public static final void drawPolygon3D(int x1, int y1, int z1, int x2, int y2, int z2, int radius)
    {
        Vector3 p1 = obtainVector(x1, y1, z1);
        Vector3 p2 = obtainVector(x2, y2, z2);
        drawEdge(p1, p2, radius);
        releaseVector(p2);
        releaseVector(p1);
    }

    // draws a camera-facing quad of the given width from start along end
    private static void drawEdge(Vector3 start, Vector3 end, int width)
    {
        // end is used as an offset from start: the far corners sit at start plus end. The quad's
        // width vector is the cross of end's direction and the camera-to-start direction, scaled
        // by width.
        Vector3 perp = obtainBlankVector();
        Vector3 camPos = obtainBlankVector();
        SceneRenderer.getActiveCamera().getTransform().getTranslation(camPos);
        perp.copyFrom(start);
        perp.subtract(camPos);
        // Released early, which is valid only because camPos is the most recent acquisition; the
        // next copyOfVector reuses its slot.
        releaseVector(camPos);
        perp.normalize();
        Vector3 edgeDir;
        (edgeDir = copyOfVector(end)).normalize();
        Vector3 normal;
        (normal = obtainBlankVector()).cross(edgeDir, perp);
        normal.scale(width);
        Vector3 midPoint;
        (midPoint = copyOfVector(start)).add(end);
        int ax1 = start.x + normal.x;
        int ay1 = start.y + normal.y;
        int az1 = start.z + normal.z;
        int ax2 = midPoint.x + normal.x;
        int ay2 = midPoint.y + normal.y;
        int az2 = midPoint.z + normal.z;
        int ax3 = midPoint.x - normal.x;
        int ay3 = midPoint.y - normal.y;
        int az3 = midPoint.z - normal.z;
        int ax4 = start.x - normal.x;
        int ay4 = start.y - normal.y;
        int az4 = start.z - normal.z;
        // Corners in order: start plus normal, far end plus normal, far end minus normal, start
        // minus normal.
        int verts[] = {
            ax1, ay1, az1, ax2, ay2, az2, ax3, ay3, 
            az3, ax4, ay4, az4
        };
        // Each corner gets an int pair built from AssetCache.readBits values; the pairs are the
        // four corners of a rectangle spanning the first read to first plus third minus one, and
        // the second read to second plus fourth minus one.
        polyBuffer[0] = AssetCache.readBits(1, 17, 0) + AssetCache.readBits(1, 17, 2) - 1;
        polyBuffer[1] = AssetCache.readBits(1, 17, 1);
        polyBuffer[2] = AssetCache.readBits(1, 17, 0);
        polyBuffer[3] = AssetCache.readBits(1, 17, 1) + AssetCache.readBits(1, 3, 3) - 1;
        polyBuffer[4] = AssetCache.readBits(1, 17, 0) + AssetCache.readBits(1, 17, 2) - 1;
        polyBuffer[5] = AssetCache.readBits(1, 17, 1) + AssetCache.readBits(1, 3, 3) - 1;
        polyBuffer[6] = AssetCache.readBits(1, 17, 0);
        polyBuffer[7] = AssetCache.readBits(1, 17, 1);
        SceneRenderer.drawQuads(1, verts, polyBuffer, 0, polyCount * 2, null, -1, true);
        // Released in reverse order of acquisition to keep the vector pool's stack consistent.
        releaseVector(midPoint);
        releaseVector(normal);
        releaseVector(edgeDir);
        releaseVector(perp);
    }

}
