// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int numComponents;
    private final int componentSize;
    /** numVertices * numComponents values, stored as shorts whatever the component size. */
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        // M3G requires 2 to 4 components of size 1 or 2; not checked here.
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    /** Copies numVertices * numComponents shorts from the start of values. */
    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * numComponents,
                numVertices * numComponents);
    }

    /** The copy has its own copy of the values. */
    Object3D newCopy() {
        VertexArray copy = new VertexArray(values.length / numComponents, numComponents,
                componentSize);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        return copy;
    }
}
