/*
 * Sorts a key array ascending and permutes a parallel int array the same way: boxed positions are
 * sorted by their keys, the keys are sorted directly, and the values are rebuilt from that order.
 * Object sorting is stable, so equal keys keep their values' original order.
 */
package app.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts keys ascending in place and moves each value along with its key.
 */
public class KeyedSorter {

	public static void sortIntKeys(final int[] keys, int[] values) {
		Integer[] order = positions(keys.length);
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return keys[a] < keys[b] ? -1 : (keys[a] > keys[b] ? 1 : 0);
			}
		});
		Arrays.sort(keys);
		reorder(values, order);
	}

	/**
	 * Keys end in the order of Arrays.sort(double[]).
	 */
	public static void sortDoubleKeys(final double[] keys, int[] values) {
		Integer[] order = positions(keys.length);
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(keys[a], keys[b]);
			}
		});
		Arrays.sort(keys);
		reorder(values, order);
	}

	private static Integer[] positions(int length) {
		Integer[] order = new Integer[length];
		for (int i = 0; i < length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * The clone keeps later reads from seeing earlier writes; values must be at least as long as
	 * order.
	 */
	private static void reorder(int[] values, Integer[] order) {
		int[] old = values.clone();
		for (int i = 0; i < order.length; i++) {
			values[i] = old[order[i]];
		}
	}
}
