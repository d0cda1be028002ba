/*
 * Grows forests through TreeBuilder and checks them from outside. route replays every row down a
 * tree by the slot rules of SplitNode, and leafRows pairs each leaf with the rows that reached it.
 * The mode tests recompute each leaf's contents from those rows. Other tests pin the split-round
 * cap, when no tree grows, and where numeric and missing values go.
 */
package app.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dataset.ArrayDataset;
import app.dataset.Dataset;
import app.tree.node.LeafStats;
import app.tree.node.SplitNode;
import app.tree.node.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class TreeBuilderTest {
	private static final double MISSING = Double.MAX_VALUE;

	/**
	 * Columns: a categorical feature of 3 codes, a numeric one with missing values, a numeric one,
	 * then one target column per entry of targetIndices, holding its codes, or 0 to targetRange - 1
	 * where the entry is 0.
	 */
	private static ArrayDataset dataset(int rows, int[] targetIndices, int targetRange) {
		// Seeding with the row count makes a dataset of a given size the same on every run.
		Random random = new Random(rows);
		int[] indices = new int[3 + targetIndices.length];
		// Column 0 is categorical with 3 codes; columns 1 and 2 keep index 0 and are numeric.
		indices[0] = 3;
		System.arraycopy(targetIndices, 0, indices, 3, targetIndices.length);
		double[][] values = new double[rows][indices.length];
		for (int i = 0; i < rows; i++) {
			values[i][0] = random.nextInt(3);
			// On average one value in five is missing; the rest are integers 0 to 7.
			values[i][1] = random.nextInt(5) == 0 ? MISSING : random.nextInt(8);
			values[i][2] = random.nextInt(100) / 10.0;
			for (int j = 3; j < indices.length; j++) {
				values[i][j] = random.nextInt(indices[j] > 0 ? indices[j] : targetRange);
			}
		}
		return new ArrayDataset(indices, values, null, "test");
	}

	private static TreeNode[] grow(Dataset dataset, byte mode, int dimensions, int rounds, int leafSize, int trees) {
		TreeBuilder builder = new TreeBuilder(7, mode);
		builder.setDataset(dataset);
		builder.setDimensions(dimensions);
		builder.setSplitRounds(rounds);
		builder.setLeafSize(leafSize);
		return builder.growForest(trees);
	}

	/**
	 * Sends every row down the tree by the split rules and lists the rows that reach each node.
	 */
	private static Map<TreeNode, List<Integer>> route(TreeNode tree, Dataset dataset) {
		// Nodes key the map by identity, as the node classes define no equals or hashCode.
		Map<TreeNode, List<Integer>> reached = new HashMap<TreeNode, List<Integer>>();
		for (int row = 0; row < dataset.size(); row++) {
			TreeNode node = tree;
			while (true) {
				// Every node on the path records the row, so a split node lists all rows passing
				// through it.
				if (!reached.containsKey(node)) {
					reached.put(node, new ArrayList<Integer>());
				}
				reached.get(node).add(row);
				if (node instanceof LeafStats) {
					break;
				}
				SplitNode split = (SplitNode) node;
				// A split node still at -1 means the builder left a pending node in the tree.
				assertTrue("a node is left pending", split.feature != -1);
				double value = dataset.getValueMatrix()[row][split.feature];
				int slot;
				if (dataset.getIndices()[split.feature] > 0) {
					// A categorical code is its own slot: code 2 goes to children[2].
					slot = (int) value;
				} else if (value == MISSING) {
					slot = 0;
				} else {
					// Ties go low: with threshold 4, value 4 lands in slot 1 and value 5 in slot
					// 2.
					slot = value <= split.threshold ? 1 : 2;
				}
				node = split.children[slot];
				assertNotNull("row " + row + " reaches an empty slot", node);
			}
		}
		return reached;
	}

	/**
	 * Every leaf of the tree with the rows that reach it; each leaf's size must be their count.
	 */
	private static Map<LeafStats, List<Integer>> leafRows(TreeNode tree, Dataset dataset) {
		Map<TreeNode, List<Integer>> reached = route(tree, dataset);
		// nodes grows while it is read, giving a breadth-first walk with no separate queue.
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		nodes.add(tree);
		Map<LeafStats, List<Integer>> leaves = new HashMap<LeafStats, List<Integer>>();
		for (int i = 0; i < nodes.size(); i++) {
			TreeNode node = nodes.get(i);
			if (node instanceof LeafStats) {
				List<Integer> rows = reached.get(node);
				assertNotNull("a leaf no row reaches", rows);
				assertEquals(rows.size(), ((LeafStats) node).size);
				leaves.put((LeafStats) node, rows);
			} else if (node != null) {
				for (TreeNode child : ((SplitNode) node).children) {
					nodes.add(child);
				}
			}
		}
		return leaves;
	}

	/**
	 * Adds the size of every leaf under node, skipping null slots; node itself must not be null.
	 */
	private static int rowsBelow(TreeNode node) {
		if (node instanceof LeafStats) {
			return ((LeafStats) node).size;
		}
		int rows = 0;
		for (TreeNode child : ((SplitNode) node).children) {
			rows += child == null ? 0 : rowsBelow(child);
		}
		return rows;
	}

	private static int feature(TreeNode node) {
		return node instanceof SplitNode ? ((SplitNode) node).feature : -1;
	}

	@Test
	public void meanLeavesGiveTheShareOfEachCodeInAllTargetColumns() {
		// The second target has more codes than the first.
		Dataset data = dataset(40, new int[] {2, 3}, 3);
		for (TreeNode tree : grow(data, TreeBuilder.MODE_MEAN, 2, 4, 4, 3)) {
			for (Map.Entry<LeafStats, List<Integer>> leaf : leafRows(tree, data).entrySet()) {
				// For example, a leaf of 4 rows with first-target codes 0,0,1,1 and second-target
				// codes 2,2,2,0 expects {0.75, 0.5, 0.75}, summing to 2, one per target.
				double[] expected = new double[3];
				for (int row : leaf.getValue()) {
					expected[(int) data.getValueMatrix()[row][3]] += 1.0 / leaf.getValue().size();
					expected[(int) data.getValueMatrix()[row][4]] += 1.0 / leaf.getValue().size();
				}
				assertArrayEquals(expected, leaf.getKey().values, 1e-9);
			}
		}
	}

	@Test
	public void weightedMeanLeavesGiveTheMeanOfTheTargetColumn() {
		// Index 0 makes column 3 a target of values 0 to 9; for example, rows holding 2, 5 and 8
		// need a mean of 5.0.
		Dataset data = dataset(40, new int[] {0}, 10);
		for (TreeNode tree : grow(data, TreeBuilder.MODE_WEIGHTED_MEAN, 1, 4, 4, 3)) {
			for (Map.Entry<LeafStats, List<Integer>> leaf : leafRows(tree, data).entrySet()) {
				double sum = 0;
				for (int row : leaf.getValue()) {
					sum += data.getValueMatrix()[row][3];
				}
				assertEquals(sum / leaf.getValue().size(), leaf.getKey().mean, 1e-9);
			}
		}
	}

	@Test
	public void frequencyLeavesCountFlagsThatAreExactlyOne() {
		// Three targets of values 0 to 2; only exactly 1 counts as a flag, so 2 counts like 0.
		Dataset data = dataset(40, new int[] {0, 0, 0}, 3);
		for (TreeNode tree : grow(data, TreeBuilder.MODE_FREQUENCY, 3, 4, 4, 3)) {
			for (Map.Entry<LeafStats, List<Integer>> leaf : leafRows(tree, data).entrySet()) {
				double[] shares = new double[3];
				double flagsPerRow = 0;
				for (int row : leaf.getValue()) {
					for (int j = 0; j < 3; j++) {
						// A row with flags 1, 2, 1 adds 1/n to shares[0] and shares[2] and 2/n to
						// flagsPerRow.
						if (data.getValueMatrix()[row][3 + j] == 1) {
							shares[j] += 1.0 / leaf.getValue().size();
							flagsPerRow += 1.0 / leaf.getValue().size();
						}
					}
				}
				assertArrayEquals(shares, leaf.getKey().values, 1e-9);
				assertEquals(flagsPerRow, leaf.getKey().mean, 1e-9);
			}
		}
	}

	@Test
	public void noTreeGrowsInOneRoundOrFromAtMostLeafSizeRows() {
		// Only one split round is allowed; no tree grows even though 20 rows exceed leaf size 2.
		for (TreeNode tree : grow(dataset(20, new int[] {0}, 5), TreeBuilder.MODE_WEIGHTED_MEAN, 1, 1, 2, 2)) {
			assertNull(tree);
		}
		// Four rows with leaf size 4: at most leafSize rows give no tree.
		for (TreeNode tree : grow(dataset(4, new int[] {0}, 5), TreeBuilder.MODE_WEIGHTED_MEAN, 1, 3, 4, 2)) {
			assertNull(tree);
		}
	}

	@Test
	public void splitRoundsAreCappedAtTheFeatureColumnsPlusOne() {
		TreeBuilder builder = new TreeBuilder(7, TreeBuilder.MODE_MEAN);
		// Five columns with two targets leave three feature columns, so 10 rounds cap at 3 + 1 =
		// 4.
		builder.setDataset(dataset(10, new int[] {3, 3}, 3));
		builder.setDimensions(2);
		builder.setSplitRounds(10);
		assertEquals(4, builder.getSplitRounds());
		builder.setSplitRounds(3);
		assertEquals(3, builder.getSplitRounds());
	}

	@Test
	public void numericSplitsNeverCutAtTheLargestValueAndSendMissingRowsToSlotZero() {
		Dataset data = dataset(60, new int[] {0}, 10);
		int missingSplits = 0;
		for (TreeNode tree : grow(data, TreeBuilder.MODE_WEIGHTED_MEAN, 1, 4, 3, 5)) {
			Map<TreeNode, List<Integer>> reached = route(tree, data);
			for (TreeNode node : reached.keySet()) {
				// Only columns 1 and 2 are numeric; categorical splits and leaves are skipped.
				if (feature(node) != 1 && feature(node) != 2) {
					continue;
				}
				SplitNode split = (SplitNode) node;
				double largest = -Double.MAX_VALUE;
				int missing = 0;
				for (int row : reached.get(node)) {
					largest = Math.max(largest, data.getValueMatrix()[row][split.feature]);
					missing += data.getValueMatrix()[row][split.feature] == MISSING ? 1 : 0;
				}
				assertTrue(split.threshold < largest);
				if (missing > 0) {
					missingSplits++;
					// Every missing row, and only those, ends under slot 0: with 4 missing rows,
					// the leaves under children[0] total 4.
					assertEquals(missing, rowsBelow(split.children[0]));
				}
			}
		}
		// Ensures the missing-value check above ran at least once.
		assertTrue(missingSplits > 0);
	}

	@Test
	public void missingRowsMayStillSplitOnTheCategoricalColumnTheirSiblingUsed() {
		// Column 0: six missing rows, values 0 to 5 three times each and one 6; column 1: two codes.
		// Whenever the rows above the threshold form a split node they hold two or more values, so
		// that node is split in the same round as the missing rows' node, and before it: a walk that
		// took missing rows into it would mark column 1 as used.
		double[][] values = new double[25][];
		for (int i = 0; i < values.length; i++) {
			values[i] = new double[] {i < 6 ? MISSING : (i == 24 ? 6 : i % 6), i % 2, i % 3};
		}
		int found = 0;
		// Thirty trees give many chances at the one shape asserted below; one occurrence suffices.
		for (TreeNode tree : grow(new ArrayDataset(new int[] {0, 2, 3}, values, null, "m"),
				TreeBuilder.MODE_WEIGHTED_MEAN, 1, 3, 2, 30)) {
			SplitNode root = (SplitNode) tree;
			if (root.feature == 0 && feature(root.children[2]) == 1 && feature(root.children[0]) == 1) {
				found++;
			}
		}
		assertTrue(found > 0);
	}

	@Test
	public void nodesStillPendingAfterTheLastRoundEndInLeaves() {
		Dataset data = dataset(40, new int[] {0}, 10);
		for (TreeNode tree : grow(data, TreeBuilder.MODE_WEIGHTED_MEAN, 1, 2, 1, 3)) {
			// Two rounds with leaf size 1 still leave more than four leaves, so nodes pending
			// after the last round become leaves.
			assertTrue(leafRows(tree, data).size() > 4);
		}
		// Every feature holds one value, so the root stays pending and the tree is one leaf.
		double[][] values = new double[6][];
		for (int i = 0; i < values.length; i++) {
			values[i] = new double[] {1, 2.5, i % 2};
		}
		for (TreeNode tree : grow(new ArrayDataset(new int[] {0, 0, 2}, values, null, "same"),
				TreeBuilder.MODE_WEIGHTED_MEAN, 1, 3, 2, 3)) {
			assertEquals(6, ((LeafStats) tree).size);
			// The target i % 2 gives 0,1,0,1,0,1, so the single leaf's mean is 3 / 6 = 0.5.
			assertEquals(0.5, ((LeafStats) tree).mean, 1e-9);
		}
	}
}
