// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    private Background background;
    private Camera activeCamera;

    public World() {
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    Object3D newCopy() {
        World copy = new World();
        copyChildrenTo(copy);
        copy.background = background;
        // The copy's camera is the duplicate of this world's camera when that camera is a child.
        int index = children.indexOf(activeCamera);
        copy.activeCamera = index >= 0 ? (Camera) copy.children.elementAt(index) : activeCamera;
        return copy;
    }
}
