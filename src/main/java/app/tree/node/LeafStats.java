/*
 * Counts rows per bin and sums added values into mean; setBinCount must precede addBin.
 */
package app.tree.node;

public class LeafStats extends TreeNode {
	public double[] values;
	public double mean;
	public int size;

	public void setBinCount(int count) {
		this.values = new double[count];
	}

	public void addBin(int bin) {
		values[bin]++;
	}

	public void addValue(double value) {
		mean += value;
	}
}
