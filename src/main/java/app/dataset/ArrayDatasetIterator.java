/*
 * Walks an ArrayDataset's rows by advancing the owner's shared position and handing back its
 * single cursor; with three rows, position goes -1, 0, 1, 2, and then hasNext is false.
 */
package app.dataset;

import java.io.Serializable;
import java.util.Iterator;

class ArrayDatasetIterator implements Iterator, Serializable {
	final ArrayDataset owner;
	ArrayDatasetIterator(ArrayDataset owner){
		this.owner=owner;
	}
	
	public DatasetCursor nextCursor(){
		owner.position++;
		return owner.cursor;
	}
	
	@Override
	public boolean hasNext() {
		return owner.position < owner.valueMatrix.length-1;
	}

	@Override
	public Object next() {
		return nextCursor();
	}

	@Override
	public void remove() {
		
	}

}
