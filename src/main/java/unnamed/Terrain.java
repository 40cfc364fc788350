/*
 * Builds a random image from a 256-entry colour ramp, running from dark through orange to pale
 * yellow. A half-resolution heightmap is seeded with random values on its bottom row, and those
 * values are carried upward. The heights are then smoothed and expanded into the pixel buffer,
 * each height picking a palette colour. generate reuses the heightmap, so any cell it does not
 * overwrite keeps its earlier value.
 */
package unnamed;

public final class Terrain {

    public int[] pixels, palette;
    public short[][] heightmap;
    private int width, halfWidth, halfHeight;

    public Terrain(int width, int height) {
        palette = new int[256];
        this.width = width;
        halfWidth = width / 2;
        halfHeight = height / 2;

        for (int i = 0; i < 128; ++i) {
            palette[i] = rgb(i * 2, i, 2);
        }

        // This loop fills entries 128..191, but the next loop overwrites 190 and 191, and entry
        // 255 is set last.
        for (int i = 0; i < 64; ++i) {
            palette[i + 128] = rgb(0xfe, i + 167, i + 2);
        }

        for (int i = 0; i < 66; ++i) {
            // Green stops at 255 from i = 45 onward.
            palette[i + 190] = rgb(0xfe, Math.min(i + 210, 0xff), i + 65);
        }
        palette[255] = rgb(0xff, 0xff, 0x84);

        // Indexed [col][row], with one extra column and one extra row so smoothing can read the
        // neighbours at halfWidth and halfHeight.
        heightmap = new short[halfWidth + 1][halfHeight + 1];
        pixels = new int[width * height];

        for (int row = 0; row < halfHeight + 1; row++) {
            for (int col = 0; col < halfWidth + 1; col++) {
                heightmap[col][row] = (short) 0;
            }
        }
        generate();
    }
    
    private static int rgb(int r, int g, int b)
    {
        return ((r << 16) | (g << 8) | b);
    }

    public final void generate() {
        
        for (int col = 0; col < halfWidth + 1; col++) {
            heightmap[col][halfHeight] = (short) Game2.randomRange(5, 255);
        }
        // Each row's value, less 2 and floored at 0, moves up one row into a column shifted by at
        // most one either way, kept on the grid. Row 0 is never written here.
        for (int row = halfHeight; row > 1; row--) {
            for (int col = 0; col < halfWidth + 1; col++) {
                int val = heightmap[col][row] - 2;
                if (val < 1) {
                    val = 0;
                }
                int rndCol = Game2.randomRange(0, 3) - 1;
                if (rndCol + col > halfWidth || rndCol + col < 0) {
                    rndCol = 0;
                }
                heightmap[col + rndCol][row - 1] = (short) val;
            }
        }
        // Smooths in place, so each cell averages left and upper neighbours that were already
        // updated in this pass. The border rows and columns are left as they are.
        for (int row = 1; row < halfHeight; row++) {
            for (int col = 1; col < halfWidth; col++) {
                heightmap[col][row] = (short) ((heightmap[col - 1][row] + heightmap[col + 1][row] + heightmap[col][row + 1] + heightmap[col][row - 1]) / 4);
            }
        }
        
        // each heightmap cell becomes a 2x2 block of pixels
        int buff = 0;
        int spareBuf = 0;
        
        // Heightmap row r fills pixel rows 2r and 2r+1, columns 0 to 2*halfWidth - 1.
        for (int row = 0; row < halfHeight; row++) {
            int idx = 0;
            for (int col = 0; col < halfWidth; col++) {
                pixels[(idx + buff)] = palette[heightmap[col][row]];
                idx++;
                pixels[(idx + buff)] = palette[heightmap[col][row]];
                idx++;

            }
            spareBuf = buff + width;
            idx = 0;
            for (int col = 0; col < halfWidth; col++) {
                pixels[(idx + spareBuf)] = palette[heightmap[col][row]];
                idx++;
                pixels[(idx + spareBuf)] = palette[heightmap[col][row]];
                idx++;
            }
            buff = spareBuf + width;
        }
        
        for (int i = 0; i < pixels.length; i++) {
            // Forces full alpha on every pixel, because the palette colours carry none.
            pixels[i] |= 255 << 24;
        }
    }
}
