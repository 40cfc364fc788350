// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    /** Both arrays are copied. */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        // Unlike M3G, strip lengths are not validated.
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
