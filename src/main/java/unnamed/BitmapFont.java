package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer with special character handling.
 *
 */
public final class BitmapFont {

    private static final int[] scratch    = new int[2];
    public static int[]         rgbBuffer  = new int[234];
    private static int[]        drawBounds = new int[3];

    /** Character set shared by all font sizes */
    private static char[] charset;

    /** Per-character advance widths for 4 font sizes */
    private static final int[][] advanceWidths = {
            // Size 0
            { 7, 3, 6, 7, 7, 7, 7, 3, 3, 3, 6, 3, 5, 3, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3,
              3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7,
              7, 7, 5, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
              7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7,
              7, 7, 7, 7, 6, 0, 0, 0, 0, 0 },
            // Size 1
            { 8, 4, 7, 9, 9, 9, 9, 5, 6, 6, 8, 5, 7, 5, 9, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9,
              9, 4, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 7, 9, 5, 9, 9, 9, 9,
              9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 9, 9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 6, 5, 9, 9, 9, 9, 9,
              9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 6, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 0, 0, 0, 0, 0 },
            // Size 2
            { 11, 5, 9, 9, 12, 12, 12, 5, 7, 7, 8, 5, 8, 5, 10, 12, 7, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 12, 12, 12,
              12, 12, 12, 12, 12, 12, 12, 5, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
              12, 12, 12, 12, 12, 12, 12, 5, 9, 12, 7, 12, 12, 12, 12, 12, 12, 12, 9, 12, 12, 12, 12, 12, 12, 7, 12, 11,
              0, 12, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
              12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 9, 9, 12, 10, 0, 0, 0,
              0, 0 },
            // Size 3
            { 18, 6, 12, 18, 18, 18, 18, 6, 8, 8, 14, 6, 10, 6, 18, 18, 12, 18, 18, 18, 18, 16, 18, 18, 18, 6, 6, 18, 18,
              18, 18, 18, 18, 18, 18, 18, 18, 10, 16, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12,
              18, 18, 18, 18, 18, 14, 18, 18, 10, 16, 18, 14, 18, 18, 18, 18, 18, 18, 18, 14, 18, 18, 18, 18, 18, 18, 6,
              18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18,
              18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
              18, 12, 0, 0, 0, 0, 0 }
    };

    // --- Initialization ---

    public static void initFont() {
        if (charset == null) {
            charset = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*     \u0082\u200b\n\u00a0\u00ad".toCharArray();
        }
        AssetCache.loadImage(9);
        AssetCache.loadImage(10);
    }

    // --- Character lookup ---

    private static int indexOf(char c) {
        char[] chars = charset;
        for (int i = 0; i < chars.length; i++) {
            if (c == chars[i]) {
                return i;
            }
        }
        return -1;
    }

    // --- Width queries ---

    public static int charWidth(char c) {
        int idx = indexOf(c);

        switch (idx) {
            case 146:
                idx = -1;
                break;
            case 147:
                idx = 0;
                break;
            case 144:
            case 145:
            case 148:
                idx = -1;
                break;
            default:
                break;
        }

        return idx != -1 ? advanceWidths[2][idx] : 0;
    }

    public static int stringWidth(String text) {
        return stringWidthRange(text, 0, text.length());
    }

    public static int stringWidthRange(String text, int start, int end) {
        int width = 0;
        int len = text.length();

        if (end > len) {
            end = len;
        }

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
                char cmd = text.charAt(i);
                switch (cmd) {
                    case 't': {
                        int tabValue = 0;
                        char ch = text.charAt(++i);
                        do {
                            tabValue = tabValue * 10 + (ch - '0');
                            ch = text.charAt(++i);
                        } while (ch != ' ');
                        width = tabValue * advanceWidths[2][0];
                        break;
                    }
                }
            } else {
                int cw = charWidth(c);
                if (cw > 0) {
                    width += cw;
                }
            }
        }

        return width;
    }

    // --- Metrics ---

    public static int getLineHeight() {
        return 18;
    }

    public static int getBaseline() {
        return 20;
    }

    // --- Text utilities ---

    public static String truncateWithSuffix(String text, int maxWidth, String suffix) {
        int width = stringWidth(text);
        if (width > maxWidth) {
            int suffixWidth = stringWidth(suffix);
            int end = text.length();

            while (width + suffixWidth > maxWidth) {
                width -= charWidth(text.charAt(end - 1));
                end--;
            }

            StringBuffer sb = new StringBuffer(text);

            for (int i = 0; i < suffix.length(); i++) {
                if (end < sb.length()) {
                    sb.setCharAt(end, suffix.charAt(i));
                } else {
                    sb.append(suffix.charAt(i));
                }
                end++;
            }

            sb.setLength(end);
            return sb.toString();
        }

        return text;
    }

    // --- Rendering helpers ---

    private static int glyphX(int charIndex) {
        return (charIndex & 0x0F) * 13;
    }

    private static int glyphY(int charIndex) {
        return (charIndex >> 4) * 18;
    }

    /** Align 1 right-aligns at x, align 2 centers on x, anything else draws from x. */
    private static int alignOffset(String text, int x, int flags) {
        switch (flags) {
            case 1:
                return x - stringWidth(text);
            case 2:
                return x - (stringWidth(text) >> 1);
            default:
                return x;
        }
    }

    private static int remapSpecialIndex(int idx) {
        switch (idx) {
            case 146:
                return -1;
            case 147:
                return 0;
            case 144:
            case 145:
            case 148:
                return -1;
            default:
                return idx;
        }
    }

    private static int redOf(int color) {
        return ((color & 0xFF0000) >> 16) & 0xFF;
    }

    private static int greenOf(int color) {
        return ((color & 0xFF00) >> 8) & 0xFF;
    }

    private static int blueOf(int color) {
        return color & 0xFF;
    }

    /**
     * Handles escape sequences in text (tab stops).
     */
    private static void parseEscape(String text, int pos, int startX, int baseX, int[] advances) {
        scratch[0] = pos + 1;
        scratch[1] = startX;

        char cmd = text.charAt(scratch[0]);
        switch (cmd) {
            case 't': {
                int tabChars = 0;
                scratch[0]++;
                char ch = text.charAt(scratch[0]);
                do {
                    tabChars = tabChars * 10 + (ch - '0');
                    scratch[0]++;
                    ch = text.charAt(scratch[0]);
                } while (ch != ' ');
                scratch[1] = baseX + tabChars * advances[0];
                break;
            }
        }
    }

    // --- Pixel buffer rendering ---

    /**
     * Draws text into an RGB pixel buffer, replacing near-white glyph pixels with the given color.
     */
    public static void drawToBuffer(String text, int[] buffer, int bufWidth, int x,
                                    int unused, int fontImgId, int color) {
        renderToBuffer(text, buffer, bufWidth, x, fontImgId, 0, 0, 0, text.length(), color);
    }

    /**
     * Draws text into an RGB pixel buffer, replacing near-white glyph pixels with the mask's pixels.
     */
    public static void drawToBufferMasked(String text, int[] buffer, int bufWidth, int x,
                                          int unused, int fontImgId, int[] mask) {
        renderToBufferMasked(text, buffer, bufWidth, x, fontImgId, 0, 0, 0, text.length(), mask);
    }

    private static int clipSpan(int destX, int bufWidth, int charIndex) {
        if (destX > bufWidth) {
            return 0;
        }

        drawBounds[0] = advanceWidths[2][charIndex];
        drawBounds[1] = destX;
        drawBounds[2] = drawBounds[0];

        if (drawBounds[1] < 0) {
            if (drawBounds[1] < -drawBounds[0]) {
                return 0;
            }
            drawBounds[0] += drawBounds[1];
            drawBounds[1] = 0;
        } else if (drawBounds[0] + drawBounds[1] > bufWidth) {
            drawBounds[0] = bufWidth - drawBounds[1];
            drawBounds[2] = drawBounds[0];
        }

        return drawBounds[0];
    }

    private static int blitGlyph(int[] buffer, int destX, int bufWidth,
                                 Image fontImg, int charIndex, int color) {
        int visWidth = clipSpan(destX, bufWidth, charIndex);

        if (visWidth == 0) {
            return drawBounds[2];
        }

        fontImg.getRGB(rgbBuffer, 0, 13, glyphX(charIndex) + (destX < 0 ? -destX : 0),
                glyphY(charIndex), visWidth, 18);

        int rowY = drawBounds[1];
        int srcIdx = 0;

        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < visWidth; col++) {
                int pixel = rgbBuffer[srcIdx + col];
                int px = rowY + col;

                if (px >= 0 && px < buffer.length) {
                    if (redOf(pixel) > 240 && greenOf(pixel) > 240 && blueOf(pixel) > 240) {
                        buffer[px] = color;
                    } else {
                        buffer[px] = pixel;
                    }
                }
            }
            rowY += bufWidth;
            srcIdx += 13;
        }

        return drawBounds[2];
    }

    private static int blitGlyphMasked(int[] buffer, int destX, int bufWidth,
                                       Image fontImg, int charIndex, int[] mask) {
        int visWidth = clipSpan(destX, bufWidth, charIndex);

        if (visWidth == 0) {
            return drawBounds[2];
        }

        fontImg.getRGB(rgbBuffer, 0, 13, glyphX(charIndex) + (destX < 0 ? -destX : 0),
                glyphY(charIndex), visWidth, 18);

        int rowY = drawBounds[1];
        int srcIdx = 0;

        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < visWidth; col++) {
                int pixel = rgbBuffer[srcIdx + col];
                int px = rowY + col;

                if (px >= 0 && px < buffer.length) {
                    if (mask != null && redOf(pixel) > 240 && greenOf(pixel) > 240 && blueOf(pixel) > 240) {
                        buffer[px] = mask[px];
                    } else {
                        buffer[px] = pixel;
                    }
                }
            }
            rowY += bufWidth;
            srcIdx += 13;
        }

        return drawBounds[2];
    }

    private static void renderToBuffer(String text, int[] buffer, int bufWidth, int x,
                                       int fontImgId, int align, int spacing, int start, int end, int color) {
        int penX = alignOffset(text, x, align);
        int baseX = penX;

        Image fontImg = AssetCache.loadImage(fontImgId);
        int[] charWidths = advanceWidths[2];

        if (end > text.length()) {
            end = text.length();
        }

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                parseEscape(text, i, penX, baseX, charWidths);
                penX = scratch[1];
                i = scratch[0];
            } else {
                int glyphIdx = indexOf(c);
                if (glyphIdx != -1) {
                    penX += blitGlyph(buffer, penX, bufWidth, fontImg, glyphIdx, color);
                    penX += spacing;
                }
            }
        }
    }

    private static void renderToBufferMasked(String text, int[] buffer, int bufWidth, int x,
                                             int fontImgId, int align, int spacing, int start, int end, int[] mask) {
        int penX = alignOffset(text, x, align);
        int baseX = penX;

        Image fontImg = AssetCache.loadImage(fontImgId);
        int[] charWidths = advanceWidths[2];

        if (end > text.length()) {
            end = text.length();
        }

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                parseEscape(text, i, penX, baseX, charWidths);
                penX = scratch[1];
                i = scratch[0];
            } else {
                int glyphIdx = indexOf(c);
                if (glyphIdx != -1) {
                    penX += blitGlyphMasked(buffer, penX, bufWidth, fontImg, glyphIdx, mask);
                    penX += spacing;
                }
            }
        }
    }

    // --- Screen rendering ---

    public static void drawString(String text, Graphics g, int x, int y, int fontImgId) {
        drawStringClipped(text, g, x, y, fontImgId, 0, 0, 0, text.length());
    }

    public static void drawStringAligned(String text, Graphics g, int x, int y, int fontImgId, int align) {
        drawStringClipped(text, g, x, y, fontImgId, align, 0, 0, text.length());
    }

    public static void drawStringClipped(String text, Graphics g, int x, int y,
                                         int fontImgId, int align, int spacing, int start, int end) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int penX = alignOffset(text, x, align);
        int baseX = penX;

        Image fontImg = AssetCache.loadImage(fontImgId);
        int[] charWidths = advanceWidths[2];

        if (end > text.length()) {
            end = text.length();
        }

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                parseEscape(text, i, penX, baseX, charWidths);
                penX = scratch[1];
                i = scratch[0];
            } else {
                int glyphIdx = indexOf(c);
                glyphIdx = remapSpecialIndex(glyphIdx);

                if (glyphIdx != -1) {
                    int adv = charWidths[glyphIdx];
                    if (adv > 0) {
                        g.clipRect(penX, y, 13, 18);
                        g.drawImage(fontImg, penX - glyphX(glyphIdx), y - glyphY(glyphIdx),
                                Graphics.LEFT | Graphics.TOP);
                        g.setClip(clipX, clipY, clipW, clipH);
                        penX += adv + spacing;
                    }
                }
            }
        }
    }

    // --- Text wrapping ---

    public static void drawLines(String[] lines, int start, int scrollOffset, Graphics g,
                                 int x, int y, int width, int height, int fontImgId, boolean centerX) {
        int maxLines = (height + 2) / 20;

        if (scrollOffset != 0) {
            y -= scrollOffset;
            maxLines++;
        }

        int remaining = lines.length - start;
        int count = Math.min(remaining, maxLines);

        for (int i = 0; i < count; i++) {
            String line = lines[start];
            int lx = x;
            if (centerX) {
                lx = x + (width - stringWidth(line) >> 1);
            }
            drawString(line, g, lx, y, fontImgId);
            y += 20;
            start++;
        }
    }

    /**
     * Splits text into lines that fit within the specified width.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int[] charWidths = advanceWidths[2];
        int len = text.length();

        // First pass: count lines
        int lineStart = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        int lineCount = 0;
        int pos = 0;
        char prevChar = '\u0000';

        while (pos < len) {
            char c = text.charAt(pos);
            boolean forceBreak = false;
            boolean canBreak = false;
            boolean skipExtra = false;

            if (c == '\\') {
                char next = text.charAt(pos + 1);
                if (next == 'n') {
                    skipExtra = true;
                    c = '\n';
                }
            }

            int glyphIdx = indexOf(c);
            int advance = 0;

            switch (glyphIdx) {
                case -1:
                    break;
                case 146:
                    forceBreak = true;
                case 144:
                case 145:
                case 148:
                    canBreak = true;
                    break;
                case 0:
                    if (pos + 1 < len) {
                        char next = text.charAt(pos + 1);
                        if (next != '?' && next != '!' && next != '\u00bb' && prevChar != '\u00ab') {
                            canBreak = true;
                        }
                    }
                case 147:
                    glyphIdx = 0;
                default:
                    advance = charWidths[glyphIdx];
                    break;
            }

            if (lineWidth + advance <= maxWidth && !forceBreak) {
                if (lineWidth > 0 || glyphIdx != 0) {
                    lineWidth += advance;
                }
                if (canBreak) {
                    lastBreak = pos;
                }
                pos++;
            } else {
                if (!forceBreak && !canBreak) {
                    if (lastBreak > lineStart) {
                        pos = lastBreak + 1;
                    }
                } else {
                    pos = pos + 1 + (skipExtra ? 1 : 0);
                }
                lineStart = pos;
                lineWidth = 0;
                lineCount++;
            }

            prevChar = c;
        }

        if (pos > lineStart) {
            lineCount++;
        }

        // Second pass: build result
        String[] result = new String[lineCount];
        lineStart = 0;
        lineWidth = 0;
        lastBreak = 0;
        int lineIdx = 0;
        pos = 0;
        prevChar = '\u0000';

        while (pos < len) {
            char c = text.charAt(pos);
            boolean forceBreak = false;
            boolean canBreak = false;
            boolean skipExtra = false;

            if (c == '\\') {
                char next = text.charAt(pos + 1);
                if (next == 'n') {
                    skipExtra = true;
                    c = '\n';
                }
            }

            int glyphIdx = indexOf(c);
            int advance = 0;

            switch (glyphIdx) {
                case -1:
                    break;
                case 146:
                    forceBreak = true;
                case 144:
                case 145:
                case 148:
                    canBreak = true;
                    break;
                case 0:
                    if (pos + 1 < len) {
                        char next = text.charAt(pos + 1);
                        if (next != '?' && next != '!' && next != '\u00bb' && prevChar != '\u00ab') {
                            canBreak = true;
                        }
                    }
                case 147:
                    glyphIdx = 0;
                default:
                    advance = charWidths[glyphIdx];
                    break;
            }

            if (lineWidth + advance <= maxWidth && !forceBreak) {
                if (lineWidth > 0 || glyphIdx != 0) {
                    lineWidth += advance;
                }
                if (canBreak) {
                    lastBreak = pos;
                }
                pos++;
            } else {
                if (!forceBreak && !canBreak) {
                    if (lastBreak <= lineStart) {
                        result[lineIdx] = text.substring(lineStart, pos);
                    } else {
                        result[lineIdx] = text.substring(lineStart, lastBreak);
                        pos = lastBreak + 1;
                    }
                } else {
                    result[lineIdx] = text.substring(lineStart, pos);
                    pos = pos + 1 + (skipExtra ? 1 : 0);
                }
                lineStart = pos;
                lineWidth = 0;
                lineIdx++;
            }

            prevChar = c;
        }

        if (pos > lineStart) {
            result[lineIdx] = text.substring(lineStart, pos);
        }

        return result;
    }
}
