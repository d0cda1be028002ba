/*
 * Reads and writes the current row of a Dataset by column position, and reports that row's index.
 */
package app.dataset;

public interface DatasetCursor {
	public double[] getRowValues();
	public int[] getRowIndices();
	public Dataset getDataset();
	public void setRowValues(double[] values);
	public void setValue(int index, double value);
	public void setRowIndices(int[] indices);
	public int getIndex();
	public double getValue(int i);
}
