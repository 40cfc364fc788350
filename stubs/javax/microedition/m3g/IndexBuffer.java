// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    IndexBuffer() {
    }
}
