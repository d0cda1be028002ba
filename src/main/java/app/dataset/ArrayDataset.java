/*
 * Holds a table as a value matrix, one row per entry, with a per-column index array and an
 * optional per-row index matrix. Row access goes through one cursor and one iterator built in the
 * constructor. Both read the shared position field, so seekRow and iterator() move the same row
 * pointer, and seeking during an iteration changes which row that iteration is on.
 */
package app.dataset;

import java.util.Iterator;

public class ArrayDataset implements Dataset {
	private static final long serialVersionUID = 8836910060167142716L;
	double weight;
	Dataset dataset;
	boolean hasIndexMatrix;
	int[] indices;
	int[][] indexMatrix;
	double[][] valueMatrix;
	String name;
	/**
	 * Current row for the shared cursor; -1 means before the first row, which is where iterator()
	 * puts it.
	 */
	int position;
	DatasetCursor cursor;
	Iterator iterator;

	public ArrayDataset(int[] indices, double[][] valueMatrix, int[][] indexMatrix, String name) {
		super();
		this.dataset = this;
		this.hasIndexMatrix = indexMatrix != null;
		this.indices = indices;
		this.indexMatrix = indexMatrix;
		this.valueMatrix = valueMatrix;
		this.name = name;
		this.position = -1;
		this.cursor = new ArrayDatasetCursor(this);
		this.iterator = new ArrayDatasetIterator(this);
	}

	@Override
	public int[] getIndices() {
		return indices;
	}

	@Override
	public int getIndexCount() {
		return indices.length;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasIndexMatrix() {
		return hasIndexMatrix;
	}

	@Override
	public int[][] getIndexMatrix() {
		return indexMatrix;
	}

	@Override
	public double[][] getValueMatrix() {
		return valueMatrix;
	}

	@Override
	public void setMatrices(int[][] indexMatrix, double[][] valueMatrix) {
		this.hasIndexMatrix = indexMatrix != null;
		this.indexMatrix = indexMatrix;
		this.valueMatrix = valueMatrix;
	}

	@Override
	public void setWeight(double weight) {
		this.weight = weight;
	}

	@Override
	public DatasetCursor seekRow(int index) {
		this.position = index;
		return cursor;
	}

	@Override
	public Iterator iterator() {
		this.position = -1;
		return iterator;
	}

	@Override
	public int size() {
		return valueMatrix.length;
	}

}
