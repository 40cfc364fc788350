// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    /** Children in the order added. */
    final Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    /** Lenient: null and nodes already in this group are ignored. */
    public void addChild(Node child) {
        // M3G throws for null or for this group instead of skipping them.
        if (child != null && child != this && !children.contains(child)) {
            children.addElement(child);
        }
    }

    /** Removing a node that is not a child (or null) does nothing. */
    public void removeChild(Node child) {
        children.removeElement(child);
    }
}
