/*
 * Grows a forest of randomized decision trees over a Dataset, breadth first: each round splits
 * every pending node on a randomly picked feature, and each node's rows are tracked as an array of
 * row numbers. Columns with a positive entry in the index array are categorical and get one child
 * per code; others are numeric and are split at a random threshold into missing, low and high
 * children. The last dimensions columns are targets, are never split on, and are summarized in the
 * leaves by the chosen mode. setSplitRounds reads the dataset and dimensions, so it must follow
 * setDataset and setDimensions.
 */
package app.tree;

import app.dataset.Dataset;
import app.dataset.DatasetCursor;
import app.tree.node.LeafStats;
import app.tree.node.SplitNode;
import app.tree.node.TreeNode;
import app.util.KeyedSorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TreeBuilder {
	/**
	 * Leaf modes used by summarizeLeaf; any other mode makes summarizeLeaf return null.
	 */
	public static final byte MODE_MEAN = 0;
	public static final byte MODE_WEIGHTED_MEAN = 1;
	public static final byte MODE_FREQUENCY = 2;

	private int splitRounds;
	/**
	 * A node with at most this many rows becomes a leaf instead of being split.
	 */
	private int leafSize;
	private Dataset dataset;

	/**
	 * Nodes still to split and their row-number arrays form parallel lists: the nth array belongs
	 * to the nth node, so both lists must always be added to together.
	 */
	private List pendingNodes;
	private List pendingIndices;
	/**
	 * Maps each pending child to the SplitNode holding it, so it can later be swapped for a leaf
	 * in that parent's children array.
	 */
	private Map nodeParents;

	private Random random;
	private byte mode;

	/**
	 * Count of target columns at the end of each row.
	 */
	private int dimensions;

	public TreeBuilder(long seed, byte mode) {
		this.random = new Random(seed);
		this.mode = mode;
		this.dimensions = 1;
	}

	/**
	 * Returns null when splitRounds is 1 or the dataset has no more than leafSize rows. Otherwise
	 * the root starts with all row numbers, splitPending runs up to splitRounds times, and nodes
	 * still pending afterwards are replaced by leaves. With splitRounds 0 no round runs and the
	 * root itself is summarized as a single leaf.
	 */
	private TreeNode growTree() {
		this.init();

		if (splitRounds == 1 || dataset.size() <= leafSize) {
			return null;
		}

		SplitNode root = new SplitNode();
		int[] rootIndices = new int[dataset.size()];
		for (int i = 0; i < dataset.size(); i++) {
			rootIndices[i] = i;
		}
		pendingNodes.add(root);
		pendingIndices.add(rootIndices);

		// Each round splits only the nodes queued by the previous round, so the tree grows at most
		// one level per round.
		for (int i = 0; i < splitRounds; i++) {
			splitPending(root);
			if (pendingNodes.isEmpty()) {
				break;
			}
		}

		// Nodes still pending after the last round become leaves.
		Iterator indexIter = pendingIndices.iterator();
		for (TreeNode remaining : (List<TreeNode>) pendingNodes) {
			int[] unsplit = (int[]) indexIter.next();

			SplitNode thisParent = (SplitNode) nodeParents.get(remaining);
			// Only the root has no parent; then it is the one pending node and the tree is its leaf.
			if (thisParent == null) {
				return summarizeLeaf(remaining, unsplit);
			}
			// Only the parent slot holding this exact node is replaced; its siblings keep their
			// subtrees.
			for (int i = 0; i < thisParent.children.length; i++) {
				if (thisParent.children[i] == remaining) {
					thisParent.children[i] = summarizeLeaf(remaining, unsplit);
					nodeParents.remove(remaining);
					break;
				}
			}
		}

		return root;
	}

	/**
	 * Chooses a feature for the node that the given row reaches. The walk from the root gathers
	 * the categorical features used above it, and a probe from a random start then takes the first
	 * unused one, wrapping around. Numeric features may repeat. Returns -1 when every usable
	 * feature is categorical and already used. Example: usable 4, start 2, visited {2, 3} probes 2
	 * and 3, then wraps to 0 and returns 0.
	 */
	private int pickSplitIndex(SplitNode pending, SplitNode root, DatasetCursor datasetRow) {
		TreeNode node = root;
		int[] indices = dataset.getIndices();
		// Only non-target columns may be split on; this must be positive, or nextInt throws.
		int usable = dataset.getIndexCount() - dimensions;
		int start = random.nextInt(usable);
		Set visited = new HashSet();

		// Categorical features already used on the path to this row's node are skipped.
		int valueIndex;
		while (node instanceof SplitNode && ((SplitNode) node).feature != -1) {
			SplitNode split = (SplitNode) node;

			if (indices[split.feature] > 0) {
				visited.add(split.feature);
				// A categorical value is used directly as the child slot.
				valueIndex = (int) datasetRow.getValue(split.feature);
			} else {
				valueIndex = -1;
				double val = datasetRow.getValue(split.feature);
				// Slots as in splitting: 0 for missing (Double.MAX_VALUE) or NaN, 1 for at most the
				// threshold, 2 above it.
				if (Double.isNaN(val) || val == Double.MAX_VALUE) {
					valueIndex = 0;
				} else if (val <= split.threshold) {
					valueIndex = 1;
				} else if (val > split.threshold) {
					valueIndex = 2;
				} else {
					continue;
				}
			}

			node = split.getChild(valueIndex);
		}

		boolean found = false;
		int index = start;
		while (!found) {
			if (visited.contains(index)) {
				index = (index + 1) % usable;
				if (index == start) {
					break;
				}
			} else {
				found = true;
			}
		}

		return found ? index : -1;
	}

	/**
	 * When node is already a LeafStats it is filled in place and returned, which callers rely on
	 * when they ignore the result.
	 */
	private LeafStats summarizeLeaf(TreeNode node, int[] indices) {
		switch (mode) {
		case MODE_MEAN:
			return meanLeaf(node, indices);
		case MODE_WEIGHTED_MEAN:
			return weightedMeanLeaf(node, indices);
		case MODE_FREQUENCY:
			return frequencyLeaf(node, indices);
		}
		return null;
	}

	/**
	 * Runs one breadth-first round. Each pending node becomes a leaf if it has few rows or no
	 * feature can be picked; otherwise it is split. Small children become leaves at once, and
	 * larger ones are queued with their rows and their recorded parent. The old queues are then
	 * replaced by the new ones.
	 */
	private void splitPending(TreeNode root) {
		DatasetCursor indexRowSource;
		int[] indices = dataset.getIndices();

		List newPendingNodes = new LinkedList();
		List newPendingIndices = new LinkedList();

		Iterator nodeIter = pendingNodes.iterator();
		Iterator indexIter = pendingIndices.iterator();
		TreeNode node;
		SplitNode pending, thisParent;
		int[] allIndices;
		int splitIndex, indexCount;
		while (nodeIter.hasNext()) {
			node = (TreeNode) nodeIter.next();
			pending = (SplitNode) node;

			allIndices = (int[]) indexIter.next();
			// The root never takes this path, since growTree only builds it with more than
			// leafSize rows, so a parent always exists here.
			if (allIndices.length <= this.leafSize) {
				thisParent = (SplitNode) nodeParents.get(node);
				for (int i = 0; i < thisParent.children.length; i++) {
					if (thisParent.children[i] == node) {
						thisParent.children[i] = summarizeLeaf(node, allIndices);
						nodeParents.remove(node);
						break;
					}
				}
				pending.clear();
				continue;
			}

			// Every row of this node reached it by the same path from the root, so the first row
			// is enough for pickSplitIndex to find the categorical features used above.
			indexRowSource = dataset.seekRow(allIndices[0]);
			splitIndex = pickSplitIndex(pending, (SplitNode) root, indexRowSource);
			// A -1 result needs a categorical split on the path, so this node lies below the root
			// and has a parent.
			if (splitIndex == -1) {
				thisParent = (SplitNode) nodeParents.get(node);
				for (int i = 0; i < thisParent.children.length; i++) {
					if (thisParent.children[i] == node) {
						thisParent.children[i] = summarizeLeaf(node, allIndices);
						nodeParents.remove(node);
						break;
					}
				}
				pending.clear();
				continue;
			}
			pending.feature = splitIndex;
			// A positive entry is the number of codes of a categorical column; zero or less means
			// numeric.
			indexCount = indices[splitIndex];
			if (indexCount > 0) {
				pending.setChildCount(indexCount);

				int[] childValues = new int[allIndices.length];
				for (int i = 0; i < allIndices.length; i++) {
					indexRowSource = dataset.seekRow(allIndices[i]);
					childValues[i] = (int) indexRowSource.getValue(splitIndex);
				}
				// Sorts the codes and moves the row numbers with them, so rows with equal codes
				// form contiguous runs.
				KeyedSorter.sortIntKeys(childValues, allIndices);

				List binIndices = new ArrayList();
				int currVal = childValues[0];
				// binIndices collects the end position of each run. Example: sorted codes 0, 0, 2,
				// 2, 2 give ends 2 and 5, so child 0 gets the first two rows and child 2 the last
				// three.
				for (int i = 0; i < childValues.length; i++) {
					if (childValues[i] != currVal) {
						currVal = childValues[i];
						binIndices.add(Integer.valueOf(i));
					}
				}
				binIndices.add(Integer.valueOf(childValues.length));

				int lastNum = 0;
				for (Integer barrier : (List<Integer>) binIndices) {
					int[] childIndices = new int[barrier - lastNum];
					System.arraycopy(allIndices, lastNum, childIndices, 0, childIndices.length);
					if (childIndices.length <= this.leafSize) {
						LeafStats newLeaf = new LeafStats();
						summarizeLeaf(newLeaf, childIndices);
						// The run's code selects the child slot; newLeaf was filled in place by
						// summarizeLeaf.
						pending.setChild(childValues[barrier - 1], newLeaf);
					} else {
						SplitNode newChild = new SplitNode();
						pending.setChild(childValues[barrier - 1], newChild);
						newPendingNodes.add(newChild);
						newPendingIndices.add(childIndices);
						nodeParents.put(newChild, node);
					}
					lastNum = barrier;
				}
			} else {
				// Slot 0 takes rows whose value is Double.MAX_VALUE, slot 1 those at most the
				// threshold, and slot 2 those above it.
				pending.setChildCount(2);

				double[] childValues = new double[allIndices.length];
				int missingCount = 0;
				double currentValue;
				Set uniqueValues = new HashSet();
				for (int i = 0; i < allIndices.length; i++) {
					indexRowSource = dataset.seekRow(allIndices[i]);
					currentValue = indexRowSource.getValue(splitIndex);
					if (currentValue == Double.MAX_VALUE) {
						missingCount++;
					}
					childValues[i] = currentValue;
					uniqueValues.add(Double.valueOf(currentValue));
				}
				if (uniqueValues.size() == 1) {
					if (allIndices.length <= this.leafSize) {
						thisParent = (SplitNode) nodeParents.get(node);
						if (thisParent != null) {
							for (int i = 0; i < thisParent.children.length; i++) {
								if (thisParent.children[i] == node) {
									thisParent.children[i] = summarizeLeaf(node, allIndices);
									nodeParents.remove(node);
									break;
								}
							}
						} else {
							root = summarizeLeaf(node, allIndices);
						}
						pending.clear();
						continue;
					} else {
						// The node is marked unsplit and queued again with the same rows, so the
						// next round draws another feature. Skipping the clear and parent removal
						// below keeps its parent link for a later leaf swap.
						pending.feature = -1;
						newPendingNodes.add(pending);
						newPendingIndices.add(allIndices);
						continue;
					}
				}

				List uniqueValuesSorted = new ArrayList(uniqueValues);
				Collections.sort(uniqueValuesSorted);
				Double split;
				// With two values the smaller one is the threshold, which still leaves a value on
				// each side.
				if (uniqueValues.size() <= 2) {
					split = (Double) uniqueValuesSorted.get(0);
				} else {
					// nextInt(size - 2) + 1 lies in 1..size-2, so the smallest and largest values
					// are never picked. Example: values 1, 3, 5, 9 give threshold 3 or 5.
					split = (Double) uniqueValuesSorted.get(random.nextInt(uniqueValuesSorted.size() - 2) + 1);
				}

				pending.threshold = split;

				// Row numbers stay aligned with their values, and Double.MAX_VALUE sorts after
				// every other finite value, so missing rows end up last.
				KeyedSorter.sortDoubleKeys(childValues, allIndices);

				// The threshold is one of the values, but the search may land on any of its
				// copies; the loop moves to the last copy so that every row equal to the threshold
				// goes left.
				int leftBarrier = Arrays.binarySearch(childValues, pending.threshold);
				while (leftBarrier < childValues.length && childValues[leftBarrier] == childValues[leftBarrier + 1]) {
					leftBarrier++;
				}

				int[] childIndices = new int[leftBarrier + 1];
				System.arraycopy(allIndices, 0, childIndices, 0, childIndices.length);
				if (childIndices.length <= this.leafSize) {
					LeafStats indivLeaf = new LeafStats();
					summarizeLeaf(indivLeaf, childIndices);
					pending.setChild(1, indivLeaf);
				} else {
					SplitNode newChild = new SplitNode();
					pending.setChild(1, newChild);
					newPendingNodes.add(newChild);
					newPendingIndices.add(childIndices);
					nodeParents.put(newChild, node);
				}

				// Rows above the threshold lie between the left block and the missing block.
				// Example: sorted 1, 3, 3, 5, MAX with threshold 3 give left 1, 3, 3, right 5 and
				// missing MAX.
				int rightNum = childValues.length - missingCount - leftBarrier - 1;
				if (rightNum > 0) {
					childIndices = new int[rightNum];
					System.arraycopy(allIndices, leftBarrier + 1, childIndices, 0, childIndices.length);
					if (childIndices.length <= this.leafSize) {
						LeafStats indivLeaf = new LeafStats();
						summarizeLeaf(indivLeaf, childIndices);
						pending.setChild(2, indivLeaf);
					} else {
						SplitNode newChild = new SplitNode();
						pending.setChild(2, newChild);
						newPendingNodes.add(newChild);
						newPendingIndices.add(childIndices);
						nodeParents.put(newChild, node);
					}
				}
				// Rows holding Double.MAX_VALUE sort to the end and go to child 0.
				if (missingCount > 0) {
					childIndices = new int[missingCount];
					System.arraycopy(allIndices, childValues.length - missingCount, childIndices, 0,
							childIndices.length);
					if (childIndices.length <= this.leafSize) {
						LeafStats indivLeaf = new LeafStats();
						summarizeLeaf(indivLeaf, childIndices);
						pending.setChild(0, indivLeaf);
					} else {
						SplitNode newChild = new SplitNode();
						pending.setChild(0, newChild);
						newPendingNodes.add(newChild);
						newPendingIndices.add(childIndices);
						nodeParents.put(newChild, node);
					}
				}
			}
			// Once split, the node leaves the parent map; only pending nodes need their parent.
			pending.clear();
			nodeParents.remove(node);
		}

		// growTree turns whatever is still queued after the last round into leaves.
		pendingNodes = newPendingNodes;
		pendingIndices = newPendingIndices;
	}

	/**
	 * Each target column's integer code is counted into the shared bins, and every bin total is
	 * then divided by the row count, so a row with several target columns adds to several bins.
	 */
	private LeafStats meanLeaf(TreeNode leaf, int[] indices) {
		DatasetCursor indexRowSource;

		LeafStats treeLeaf;
		if (leaf instanceof LeafStats) {
			treeLeaf = (LeafStats) leaf;
		} else {
			treeLeaf = new LeafStats();
		}

		// One bin per code of the widest target column; every target column counts into the same bins.
		int binCount = 0;
		for (int j = 0; j < dimensions; j++) {
			binCount = Math.max(binCount, dataset.getIndices()[dataset.getIndexCount() - dimensions + j]);
		}
		treeLeaf.setBinCount(binCount);

		int index;
		for (int i = 0; i < indices.length; i++) {
			index = indices[i];
			for (int j = 0; j < dimensions; j++) {
				indexRowSource = dataset.seekRow(index);
				treeLeaf.addBin((int) indexRowSource.getValue(dataset.getIndexCount() - dimensions + j));
			}
		}

		treeLeaf.clear();
		for (int i = 0; i < treeLeaf.values.length; i++) {
			treeLeaf.values[i] = treeLeaf.values[i] / indices.length;
		}
		treeLeaf.size = indices.length;
		return treeLeaf;
	}

	/**
	 * Averages only the first target column over the rows, whatever dimensions is.
	 */
	private LeafStats weightedMeanLeaf(TreeNode leaf, int[] indices) {
		DatasetCursor indexRowSource;

		LeafStats treeLeaf;
		if (leaf instanceof LeafStats) {
			treeLeaf = (LeafStats) leaf;
		} else {
			treeLeaf = new LeafStats();
		}

		for (int i = 0; i < indices.length; i++) {
			indexRowSource = dataset.seekRow(indices[i]);
			double val = indexRowSource.getValue(dataset.getIndexCount() - dimensions);
			treeLeaf.addValue(val);
		}

		treeLeaf.clear();
		treeLeaf.mean = treeLeaf.mean / indices.length;
		treeLeaf.size = indices.length;
		return treeLeaf;
	}

	/**
	 * Uses one bin per target column: a column equal to exactly 1 adds to its bin, and the number
	 * of such columns in the row is added as a value. Bins and mean are then divided by the row
	 * count. Example: targets 1, 0, 1 add to bins 0 and 2 and add the value 2.
	 */
	private LeafStats frequencyLeaf(TreeNode leaf, int[] indices) {
		DatasetCursor indexRowSource;

		LeafStats treeLeaf;
		if (leaf instanceof LeafStats) {
			treeLeaf = (LeafStats) leaf;
		} else {
			treeLeaf = new LeafStats();
		}

		treeLeaf.setBinCount(dimensions);

		int index;
		int indexVal;
		for (int i = 0; i < indices.length; i++) {
			index = indices[i];
			indexVal = 0;
			for (int j = 0; j < dimensions; j++) {
				indexRowSource = dataset.seekRow(index);
				if (indexRowSource.getValue(dataset.getIndexCount() - dimensions + j) == 1) {
					treeLeaf.addBin(j);
					indexVal++;
				}
			}
			treeLeaf.addValue(indexVal);
		}

		treeLeaf.clear();
		for (int i = 0; i < treeLeaf.values.length; i++) {
			treeLeaf.values[i] = treeLeaf.values[i] / indices.length;
		}
		treeLeaf.mean = treeLeaf.mean / indices.length;
		treeLeaf.size = indices.length;
		return treeLeaf;
	}

	public Dataset getDataset() {
		return dataset;
	}

	public int getSplitRounds() {
		return splitRounds;
	}

	public int getLeafSize() {
		return leafSize;
	}

	public int getDimensions() {
		return dimensions;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	/**
	 * With the same seed and settings, the next trees repeat the same random draws.
	 */
	public void setSeed(long seed) {
		this.random = new Random(seed);
	}

	/**
	 * Drops the work lists; growTree calls init again before it uses them.
	 */
	public void clear() {
		this.pendingNodes = null;
		this.pendingIndices = null;
		this.nodeParents = null;
	}

	/**
	 * Number of dimenstions of random variables 1-dimensional by default.
	 * Indices are read from the end of the index array, n add'l indices.
	 */
	public void setDimensions(int dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * Caps the rounds at the number of non-target columns plus one. Example: 10 columns with 2
	 * target columns cap it at 9.
	 */
	public void setSplitRounds(int splitRounds) {
		this.splitRounds = splitRounds >= this.dataset.getIndexCount() - this.dimensions + 1
				? this.dataset.getIndexCount() - this.dimensions + 1 : splitRounds;
	}

	public void setLeafSize(int leafSize) {
		this.leafSize = leafSize;
	}

	/**
	 * Grows the trees one after another over the same dataset, so they differ only through the
	 * continuing random sequence. An entry is null when growTree skips a tree.
	 */
	public TreeNode[] growForest(int size) {
		TreeNode[] forest = new TreeNode[size];
		for (int i = 0; i < forest.length; i++) {
			forest[i] = growTree();
		}

		this.clear();
		return forest;
	}

	/**
	 * Fresh queues and a fresh parent map are made for each tree, so no state carries over from
	 * the previous tree.
	 */
	public void init() {
		this.pendingNodes = new LinkedList();
		this.pendingIndices = new LinkedList();
		this.nodeParents = new HashMap();
	}
}
