import app.dataset.ArrayDataset;
import app.tree.TreeBuilder;
import app.tree.node.LeafStats;
import app.tree.node.SplitNode;
import app.tree.node.TreeNode;
import com.mj.tv.xx_tb_sjb.utils.ConfigUtils;

import java.util.Arrays;

/**
 * Grows a small forest in each leaf mode over a dataset built in code and prints the trees.
 */
public class GrowForest {

	public static void main(String[] args) {
		// Columns: a categorical feature of 3 codes, a numeric one (Double.MAX_VALUE is missing),
		// then two target columns of 2 codes each, also read as flags.
		double[][] values = new double[16][];
		for (int i = 0; i < values.length; i++) {
			values[i] = new double[] {i % 3, i % 5 == 4 ? Double.MAX_VALUE : i, i % 2, i / 8};
		}
		String[] modes = {"MODE_MEAN", "MODE_WEIGHTED_MEAN", "MODE_FREQUENCY"};
		for (byte mode = 0; mode < modes.length; mode++) {
			TreeBuilder builder = new TreeBuilder(1, mode);
			builder.setDataset(new ArrayDataset(new int[] {3, 0, 2, 2}, values, null, "example"));
			builder.setDimensions(2);
			builder.setSplitRounds(3);
			builder.setLeafSize(3);
			TreeNode[] forest = builder.growForest(2);
			for (int i = 0; i < forest.length; i++) {
				System.out.println(modes[mode] + ", tree " + i + ":");
				print(forest[i], "  ");
			}
		}
		System.out.println(ConfigUtils.createApkData());
	}

	private static void print(TreeNode node, String indent) {
		if (node instanceof SplitNode) {
			SplitNode split = (SplitNode) node;
			System.out.println(indent + "split on " + split.feature + " at " + split.threshold);
			for (int slot = 0; slot < split.children.length; slot++) {
				if (split.children[slot] != null) {
					System.out.println(indent + " slot " + slot + ":");
					print(split.children[slot], indent + "  ");
				}
			}
		} else if (node instanceof LeafStats) {
			LeafStats leaf = (LeafStats) node;
			System.out.println(indent + "leaf of " + leaf.size + ", values " + Arrays.toString(leaf.values)
					+ ", mean " + leaf.mean);
		} else {
			System.out.println(indent + "no tree");
		}
	}
}
