package app.tree.node;

public class SplitNode extends TreeNode {
	/**
	 * -1 until the node is split.
	 */
	public int feature = -1;
	public double threshold;
	/**
	 * A categorical split puts code c in slot c; a numeric one puts missing values in slot 0,
	 * values at most the threshold in slot 1 and those above it in slot 2. Unreached slots stay null.
	 */
	public TreeNode[] children;

	/**
	 * Makes slots 0 to count.
	 */
	public void setChildCount(int count) {
		this.children = new TreeNode[count + 1];
	}

	public void setChild(int slot, TreeNode child) {
		children[slot] = child;
	}

	public TreeNode getChild(int slot) {
		return children[slot];
	}
}
