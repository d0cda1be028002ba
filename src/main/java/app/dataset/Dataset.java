/*
 * Defines a serializable table of rows: a per-column index array, a value matrix, an optional
 * index matrix, and row access through a cursor or an iterator.
 */
package app.dataset;

import java.io.Serializable;
import java.util.Iterator;

public interface Dataset extends Serializable {
	public int[] getIndices();
	public int getIndexCount();
	public String getName();
	public boolean hasIndexMatrix();
	public int[][] getIndexMatrix();
	public double[][] getValueMatrix();
	public void setMatrices(int[][] indexMatrix, double[][] valueMatrix);
	public void setWeight(double weight);
	public DatasetCursor seekRow(int index);
	public Iterator iterator();
	public int size();
}
