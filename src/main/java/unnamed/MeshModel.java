/*
 * Loads the first root object of the resource name plus ".m3g", which must be a Mesh, and keeps
 * its vertex buffer and first index buffer; load failures and wrong types throw.
 */
package unnamed;

import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

public final class MeshModel {
    public MeshModel(String name) throws Exception {
        Mesh mesh = (Mesh) Loader.load(name + ".m3g")[0];
        vertices = mesh.getVertexBuffer();
        indices = mesh.getIndexBuffer(0);
    }

    public VertexBuffer vertices;
    public IndexBuffer indices;
}
