// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    /** The source picture (a javax.microedition.lcdui.Image in the game), kept as given. */
    private final Object image;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // The format is not checked here; M3G throws IllegalArgumentException for an unlisted one.
        this.format = format;
        this.image = image;
    }
}
