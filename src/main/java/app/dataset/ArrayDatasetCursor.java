/*
 * Gives a row view over an ArrayDataset: every read and write goes to the row at the owner's
 * current position, so a cursor obtained earlier follows later seekRow or iteration calls. An
 * index matrix must be present before the row-index methods are used.
 */
package app.dataset;

import java.io.Serializable;

class ArrayDatasetCursor implements DatasetCursor, Serializable {
	final ArrayDataset owner;
	ArrayDatasetCursor(ArrayDataset owner){
		this.owner=owner;
	}

	@Override
	public double[] getRowValues() {
		return owner.valueMatrix[owner.position];
	}

	@Override
	public int[] getRowIndices() {
		return owner.indexMatrix[owner.position];
	}

	@Override
	public Dataset getDataset() {
		return owner.dataset;
	}

	@Override
	public void setRowValues(double[] values) {
		owner.valueMatrix[owner.position] = values;
	}

	@Override
	public void setValue(int index, double value) {
		owner.valueMatrix[owner.position][index] = value;
	}

	@Override
	public void setRowIndices(int[] indices) {
		owner.indexMatrix[owner.position] = indices;
	}

	@Override
	public int getIndex() {
		return owner.position;
	}

	@Override
	public double getValue(int i) {
		return owner.valueMatrix[owner.position][i];
	}
	
}
