/*
 * Exercises ArrayDataset over rows whose values are {i, i + 0.5} and indices {i, 2i}. Writes
 * through a cursor must land in the dataset's matrices, and each fresh iterator must visit the
 * rows in order. A serialized copy must read and write its own rows. seekRow moves the cursor it
 * returned before, so a cursor kept from an earlier seek follows later seeks.
 */
package app.dataset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.junit.Test;

public class ArrayDatasetTest {

	private static ArrayDataset dataset(int rows) {
		double[][] values = new double[rows][];
		int[][] indices = new int[rows][];
		for (int i = 0; i < rows; i++) {
			values[i] = new double[] {i, i + 0.5};
			indices[i] = new int[] {i, 2 * i};
		}
		return new ArrayDataset(new int[] {0, 0}, values, indices, "rows");
	}

	@Test
	public void cursorReadsAndWritesTheSoughtRow() {
		ArrayDataset ds = dataset(3);
		DatasetCursor cursor = ds.seekRow(1);
		assertEquals(1.5, cursor.getValue(1), 0);
		assertArrayEquals(new double[] {1, 1.5}, cursor.getRowValues(), 0);
		assertArrayEquals(new int[] {1, 2}, cursor.getRowIndices());

		cursor.setValue(0, 9);
		assertEquals(9, ds.getValueMatrix()[1][0], 0);
		cursor.setRowValues(new double[] {4, 5});
		assertArrayEquals(new double[] {4, 5}, ds.getValueMatrix()[1], 0);
		cursor.setRowIndices(new int[] {7, 8});
		assertArrayEquals(new int[] {7, 8}, ds.seekRow(1).getRowIndices());
		// Row 0 still holds {0, 0}, so setRowIndices touched only the sought row.
		assertArrayEquals(new int[] {0, 0}, ds.getIndexMatrix()[0]);

		// The cursor from seekRow(1) now reports row 2 and its values.
		ds.seekRow(2);
		assertEquals(2, cursor.getIndex());
		assertEquals(2, cursor.getValue(0), 0);
	}

	@Test
	public void iteratorYieldsEveryRowOnceInOrder() {
		ArrayDataset ds = dataset(3);
		// Two passes show that each call to iterator starts again at row 0.
		for (int pass = 0; pass < 2; pass++) {
			Iterator rows = ds.iterator();
			for (int i = 0; i < 3; i++) {
				assertTrue(rows.hasNext());
				DatasetCursor row = (DatasetCursor) rows.next();
				assertEquals(i, row.getIndex());
				assertEquals(i, row.getValue(0), 0);
			}
			assertFalse(rows.hasNext());
		}
		// A dataset of zero rows yields nothing.
		assertFalse(dataset(0).iterator().hasNext());
	}

	@Test
	public void aSerializedCopyReadsItsOwnRows() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(dataset(2));
		Dataset copy = (Dataset) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertArrayEquals(new int[] {1, 2}, copy.seekRow(1).getRowIndices());
		Iterator rows = copy.iterator();
		assertEquals(0.5, ((DatasetCursor) rows.next()).getValue(1), 0);
		// The write must land in the copy's own value matrix.
		copy.seekRow(0).setValue(0, 9);
		assertEquals(9, copy.getValueMatrix()[0][0], 0);
	}
}
