// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Does not parse .m3g files: for any resource that exists it returns one small placeholder Mesh.
 */
public final class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (!resourceExists(name)) {
            throw new IOException("resource not found: " + name);
        }
        VertexArray positions = new VertexArray(3, 3, 2);
        positions.set(0, 3, new short[] {0, 0, 0, 1, 0, 0, 0, 1, 0});
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0f, null);
        TriangleStripArray strip = new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3});
        return new Object3D[] {new Mesh(vertices, strip, new Appearance())};
    }

    private static boolean resourceExists(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                in = loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }
        }
        if (in == null) {
            return false;
        }
        in.close();
        return true;
    }
}
