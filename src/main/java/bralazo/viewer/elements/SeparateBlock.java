package bralazo.viewer.elements;

import bralazo.calltree.BlockNode;

/**
 * A block of nodes that was separated from its place, such as an extracted call.
 */
public class SeparateBlock extends SequenceBlock {

	public SeparateBlock(BlockNode block, int depth, SequenceObject parent) {
		super(depth, parent);
		setBlockNode(block);
	}

	/**
	 * The tag names the block, or is just "Block" when the block has no name.
	 */
	public String getTag() {
		// getBlockName must not be null. An empty name gives the plain tag "Block".
		if (getBlockNode().getBlockName().length() == 0) {
			return "Block";
		} else {
			return "Block:" + getBlockNode().getBlockName();
		}
	}

	/**
	 * Always END_TO_START, whatever the block holds.
	 */
	public int getType() {
		return SequenceBlock.END_TO_START;
	}
}
