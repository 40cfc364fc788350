/*
 * Reads a packed resource of int, short and byte arrays into three typed pools, and lazily loads
 * and caches meshes, textures and images by index. load() must run before anything else: it fills
 * per-entry metadata that maps a global entry index to its pool, its slot in that pool, its row
 * length and its row count. It also allocates the three object caches, sized from the
 * ResourcePaths tables. The accessors check an entry's stored type before indexing the matching
 * pool, and getElement dispatches on that type so a caller can read any entry as an int. Texture
 * loading reads its per-texture flag through the same path, from entry 4.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the typed arrays from data.bin and caches meshes, textures and images.
 *
 * File layout:
 *   int16  number of int arrays
 *   int16  number of short arrays
 *   int16  number of byte arrays
 *   [entries...]
 *
 * Each entry:
 *   int8   dimension count (2 means a row count follows)
 *   int32  skipped
 *   int8   skipped
 *   int8   element type: 'b', 'h' or 'i'
 *   if dims==2:
 *     int16  rows
 *   int16  row length
 *   [elements]
 */
public final class AssetCache {

    // ----- Array storage -----
    private static int[][] intArrays;
    private static short[][] shortArrays;
    private static byte[][] rawArrays;

    // ----- Loaded object caches -----
    private static MeshModel[] meshes;
    private static TextureSet[] textures;
    private static Image[] images;

    // ----- Array index mapping -----
    private static int intCount;
    /**
     * Next free slot in each pool while loading. entryCount is the next global entry index, so an
     * entry's index is its position in the file, counted across all types.
     */
    private static int shortCount;
    private static int rawCount;
    private static int entryCount;

    // Per-entry metadata
    private static byte[] entryTypes;
    /**
     * The slot inside the pool chosen by entryTypes, so global entry 7 might be short slot 2.
     */
    private static short[] entryDataIndex;
    /**
     * Row length (what getWidth returns) and row count. The row count is 1 for a one-dimensional
     * entry.
     */
    private static short[] entryLengths;
    private static short[] entryHeights;

    // ----- Initialization -----

    public static void load() {
        DataInputStream dataStream = openResource("/data.bin");

        try {
            short intArrayCount = dataStream.readShort();
            short shortArrayCount = dataStream.readShort();
            short byteArrayCount = dataStream.readShort();

            // The metadata arrays are sized to the total count. The loop then reads exactly that
            // many entries in file order, whatever the order of their types.
            int totalArrays = intArrayCount + shortArrayCount + byteArrayCount;

            entryTypes = new byte[totalArrays];
            entryDataIndex = new short[totalArrays];
            entryLengths = new short[totalArrays];
            entryHeights = new short[totalArrays];

            intArrays = new int[intArrayCount][];
            shortArrays = new short[shortArrayCount][];
            rawArrays = new byte[byteArrayCount][];

            // Counters restart at zero so that readEntry fills each pool from slot 0.
            intCount = shortCount = rawCount = entryCount = 0;

            for (int i = 0; i < totalArrays; i++) {
                // The reads follow the entry layout: the dimension count, then an int and a byte
                // that are read only to advance the stream, then the type byte. readEntry reads
                // the rest of the entry.
                byte dimensionCount = dataStream.readByte();
                dataStream.readInt();
                dataStream.readByte();
                readEntry(dataStream, dimensionCount, dataStream.readByte());
            }
        } catch (Exception e) {
            // A read failure here ends the loop, so the entries after it are never read. The
            // finally block still closes the stream.
            System.err.println("ERROR> error readin the arrays data file" + e.getMessage());
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }

        // The caches are allocated even after a read error. Each has one slot per path, so an id
        // indexes its cache directly.
        meshes = new MeshModel[ResourcePaths.meshPaths.length];
        textures = new TextureSet[ResourcePaths.masterPaths.length];
        images = new Image[ResourcePaths.imagePaths.length];
    }

    /**
     * Reads a single array entry from data.bin.
     * A dimensionCount of 2 means a row count precedes the row length.
     *   'h' (104) = short array, stored as type 1
     *   'i' (105) = int array, stored as type 0
     *   'b' (98)  = byte array, stored as type 2
     */
    private static void readEntry(DataInputStream dataStream, int dimensionCount, byte format) {
        try {
            // A height of 1 makes a one-dimensional entry a single row. With dims 2, rows 3 and
            // row length 4, twelve elements are read and stored row by row.
            short secondaryLength = 1;
            if (dimensionCount == 2) {
                secondaryLength = dataStream.readShort();
            }
            short primaryLength = dataStream.readShort();

            // Width and height are recorded before the type switch, so getWidth and getHeight
            // reflect the header as read.
            entryLengths[entryCount] = primaryLength;
            entryHeights[entryCount] = secondaryLength;

            switch (format) {
                case 104: // 'h' - short array
                    entryTypes[entryCount] = 1;
                    entryDataIndex[entryCount] = (short) shortCount;
                    // The element count is width times height. DataInputStream reads each short as
                    // two big-endian bytes.
                    shortArrays[shortCount] = new short[primaryLength * secondaryLength];
                    for (int j = 0; j < primaryLength * secondaryLength; j++) {
                        shortArrays[shortCount][j] = dataStream.readShort();
                    }
                    shortCount++;
                    break;

                case 105: // 'i' - int array
                    entryTypes[entryCount] = 0;
                    entryDataIndex[entryCount] = (short) intCount;
                    // Each int takes four bytes from the stream, so the entry's byte size depends
                    // on its type.
                    intArrays[intCount] = new int[primaryLength * secondaryLength];
                    for (int j = 0; j < primaryLength * secondaryLength; j++) {
                        intArrays[intCount][j] = dataStream.readInt();
                    }
                    intCount++;
                    break;

                case 98: // 'b' - byte array
                    entryTypes[entryCount] = 2;
                    entryDataIndex[entryCount] = (short) rawCount;
                    rawArrays[rawCount] = new byte[primaryLength * secondaryLength];
                    for (int j = 0; j < primaryLength * secondaryLength; j++) {
                        rawArrays[rawCount][j] = dataStream.readByte();
                    }
                    rawCount++;
                    break;
            }
            // The global index advances only after all of the entry's elements have been read.
            entryCount++;
        } catch (Exception e) {
            System.err.println("ERROR> error readin the arrays data file" + e.getMessage());
        }
    }

    private static final DataInputStream openResource(String path) {
        InputStream rawStream = Flatout3D.instance.getClass().getResourceAsStream(path);
        return new DataInputStream(rawStream);
    }

    // ----- Array accessors -----

    public static int getWidth(int index) {
        // The row length, that is, the number of columns per row.
        return entryLengths[index];
    }

    public static int getHeight(int index) {
        return entryHeights[index];
    }

    public static int[] getIntArray(int index) {
        // A global index leads through entryDataIndex to a slot in the pool of its own type.
        // Asking for the wrong type throws instead of returning an unrelated array from another
        // pool.
        if (entryTypes[index] != 0) {
            throw new IllegalArgumentException("ERROR> trying to access an int array which isn't an int array");
        }
        short arrayIdx = entryDataIndex[index];
        return intArrays[arrayIdx];
    }

    public static short[] getShortArray(int index) {
        if (entryTypes[index] != 1) {
            throw new IllegalArgumentException("ERROR> trying to access an short array which isn't an short array");
        }
        short arrayIdx = entryDataIndex[index];
        return shortArrays[arrayIdx];
    }

    private static byte[] getByteArray(int index) {
        if (entryTypes[index] != 2) {
            throw new IllegalArgumentException("ERROR> trying to access an byte array which isn't an byte array");
        }
        short arrayIdx = entryDataIndex[index];
        return rawArrays[arrayIdx];
    }

    // ----- Element lookups -----

    private static int getIntElement(int index, int row, int col) {
        int[] arr = getIntArray(index);
        // Only a row above 0 on a single-row entry is rejected. The flat offset is row times width
        // plus col: with width 4, row 2 and col 1 it is 9.
        if (entryHeights[index] == 1 && row > 0) {
            throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
        }
        return arr[row * entryLengths[index] + col];
    }

    public static short getShortElement(int index, int row, int col) {
        short[] arr = getShortArray(index);
        if (entryHeights[index] == 1 && row > 0) {
            throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
        }
        return arr[row * entryLengths[index] + col];
    }

    private static byte getByteElement(int index, int row, int col) {
        byte[] arr = getByteArray(index);
        if (entryHeights[index] == 1 && row > 0) {
            throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
        }
        return arr[row * entryLengths[index] + col];
    }

    public static int getElement(int index, int row, int col) {
        // Widened to int. Byte and short values keep their sign under Java's widening.
        if (entryTypes[index] == 0) {
            return getIntElement(index, row, col);
        } else if (entryTypes[index] == 1) {
            return getShortElement(index, row, col);
        } else if (entryTypes[index] == 2) {
            return getByteElement(index, row, col);
        } else {
            throw new IllegalArgumentException("ERROR> illegal array type");
        }
    }

    /**
     * lookupValue, readBits and tableValue all return exactly what getElement returns.
     */
    public static int lookupValue(int index, int row, int col) {
        return getElement(index, row, col);
    }

    public static int readBits(int index, int row, int col) {
        return getElement(index, row, col);
    }

    public static int tableValue(int index, int row, int col) {
        return getElement(index, row, col);
    }

    public static void releaseArray(int index) {
        // Only the pool slot is cleared and the metadata stays. Later typed lookups on this index
        // return null, and element reads then fail with a NullPointerException. System.gc
        // afterwards asks the VM to reclaim the memory.
        if (entryTypes[index] == 0) {
            intArrays[entryDataIndex[index]] = null;
        } else if (entryTypes[index] == 1) {
            shortArrays[entryDataIndex[index]] = null;
        } else if (entryTypes[index] == 2) {
            rawArrays[entryDataIndex[index]] = null;
        } else {
            throw new IllegalArgumentException("ERROR> illegal array type");
        }
        System.gc();
    }

    // ----- Mesh loading -----

    public static MeshModel getModel(int meshId) {
        // An id outside the path table prints an error and gives null.
        if (meshId < 0 || meshId >= ResourcePaths.meshPaths.length) {
            System.out.println("ERROR> Invalid modelID");
            return null;
        }
        // A model is built on first request. If construction throws, the slot stays null, so the
        // next call tries again.
        if (meshes[meshId] == null) {
            try {
                meshes[meshId] = new MeshModel(ResourcePaths.meshPaths[meshId]);
            } catch (Exception e) {
                // model not available
            }
        }
        return meshes[meshId];
    }

    public static void loadAllModels() {
        String[] models = ResourcePaths.meshPaths;
        for (int i = 0; i < ResourcePaths.meshPaths.length; i++) {
            // Slots that are already loaded and null paths are skipped. A failed model stays null
            // without any message.
            if (meshes[i] == null && models[i] != null) {
                try {
                    meshes[i] = new MeshModel(models[i]);
                } catch (Exception e) {
                    // skip
                }
            }
        }
    }

    // ----- Texture loading -----

    /**
     * Gets or loads a texture, passing the per-texture flag stored in array 4.
     */
    public static TextureSet getTexture(int textureId) {
        // A texture id needs a path of at least one character. Otherwise the call prints an error
        // and returns null.
        if (textureId < 0 || textureId >= ResourcePaths.masterPaths.length
                || ResourcePaths.masterPaths[textureId].length() <= 0) {
            System.out.println("ERROR> Invalid textureID");
            return null;
        }
        if (textures[textureId] == null) {
            try {
                // The flag is column textureId of row 0 in entry 4. Only a value of exactly 1
                // passes true to TextureSet.
                boolean flipped = getElement(4, 0, textureId) == 1;
                textures[textureId] = new TextureSet(ResourcePaths.masterPaths[textureId], flipped);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return textures[textureId];
    }

    /**
     * Same as getTexture, including its caching and its null on an invalid id.
     */
    public static TextureSet getTextureSet(int textureId) {
        return getTexture(textureId);
    }

    public static void loadAllTextures() {
        for (int i = 0; i < ResourcePaths.masterPaths.length; i++) {
            // The same rule as getTexture, with a null check added: textures with null or empty
            // paths are skipped and stay unloaded.
            if (textures[i] == null && ResourcePaths.masterPaths[i] != null
                    && ResourcePaths.masterPaths[i].length() > 0) {
                try {
                    boolean flipped = getElement(4, 0, i) == 1;
                    textures[i] = new TextureSet(ResourcePaths.masterPaths[i], flipped);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ----- Image loading -----

    public static Image getImage(int imageId) {
        if (imageId < 0 || imageId >= ResourcePaths.imagePaths.length) {
            System.out.println("ERROR> Invalid imageID");
            return null;
        }
        // Loaded through Image.createImage on first use. A failure prints a stack trace and leaves
        // the slot null, so a later call retries.
        if (images[imageId] == null) {
            try {
                images[imageId] = Image.createImage(ResourcePaths.imagePaths[imageId]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return images[imageId];
    }

    /**
     * Same as getImage.
     */
    public static Image loadImage(int imageId) {
        return getImage(imageId);
    }

    public static void releaseImage(int imageId) {
        if (imageId < 0 || imageId >= ResourcePaths.imagePaths.length) {
            System.out.println("ERROR> Invalid imageID");
        }
        // After the slot is cleared, the next getImage loads the image again from its path.
        if (images[imageId] != null) {
            images[imageId] = null;
            System.gc();
        }
    }

    public static void loadAllImages() {
        for (int i = 0; i < ResourcePaths.imagePaths.length; i++) {
            // Indices 17 to 20 are left out of bulk loading. They load only on demand through
            // getImage or reloadImage.
            if (images[i] == null && ResourcePaths.imagePaths[i] != null
                    && (i <= 16 || i > 20)) {
                try {
                    images[i] = Image.createImage(ResourcePaths.imagePaths[i]);
                } catch (Exception e) {
                    // skip
                }
            }
        }
    }

    public static void reloadImage(int imgIndex, int imageRef) {
        if (ResourcePaths.imagePaths[imgIndex] != null) {
            try {
                // Loads the file of path imgIndex into cache slot imageRef. The two indices can
                // differ, so one slot can be given the picture from another path.
                images[imageRef] = Image.createImage(ResourcePaths.imagePaths[imgIndex]);
            } catch (Exception e) {
                // skip
            }
        }
    }
}
