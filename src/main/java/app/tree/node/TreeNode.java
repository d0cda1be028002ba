package app.tree.node;

/**
 * A node of a grown tree, either a SplitNode or a LeafStats.
 */
public abstract class TreeNode {

	/**
	 * Called when the node's build step is over; every field the tree is read by stays.
	 */
	public void clear() {
	}
}
