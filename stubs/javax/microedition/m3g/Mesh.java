// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

/** Holds a single submesh: one index buffer and one appearance, both at index 0. */
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        checkIndex(index);
        return submesh;
    }

    public Appearance getAppearance(int index) {
        checkIndex(index);
        return appearance;
    }

    private static void checkIndex(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("submesh index " + index);
        }
    }
}
