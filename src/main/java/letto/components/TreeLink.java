/*
 * A node of a menu tree with a name, link data, an optional type and child links. setRoot turns
 * the tree into PrimeFaces DefaultTreeNode objects.
 */
package letto.components;

import lombok.Getter;
import org.primefaces.model.DefaultTreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Eintrag eines Baummenüs mit den Daten des Links */
@Getter
public class TreeLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object data;
    private final Object typ;
    /**
     * Children keep the order in which addChild adds them.
     */
    private final List<TreeLink> children = new ArrayList<>();

    public TreeLink(String name, Object data, Object typ) {
        this.name = name;
        this.data = data;
        this.typ = typ;
    }

    public TreeLink(String name, Object data) {
        this(name, data, null);
    }

    public void addChild(TreeLink child) {
        children.add(child);
    }

    /** erzeugt den PrimeFaces-Baum zum TreeLink */
    public static DefaultTreeNode setRoot(TreeLink root, boolean expanded) {
        // The root node carries the TreeLink itself as its data.
        DefaultTreeNode node = new DefaultTreeNode(root);
        addNodes(root, node, expanded);
        return node;
    }

    private static void addNodes(TreeLink link, DefaultTreeNode node, boolean expanded) {
        node.setExpanded(expanded);
        // Each child is created with its parent node, which attaches it there, and the recursion
        // repeats this down the tree. Every node gets the same expanded state.
        for (TreeLink child : link.children) addNodes(child, new DefaultTreeNode(child, node), expanded);
    }

    @Override
    public String toString() {
        // The tree shows the name as the node's text.
        return name;
    }
}
