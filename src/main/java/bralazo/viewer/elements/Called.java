package bralazo.viewer.elements;

/**
 * The activation box of an object, from the index of its call to the index of its return.
 * level is the number of activations of the object that enclose this one.
 */
public class Called implements ISequenceElement {

	private SequenceObject object;
	private Sequence call;
	private Sequence ret;
	private int start;
	private int end;
	private int level;

	/**
	 * equals is not overridden, so a selection set finds only this same instance.
	 */
	public Called(SequenceObject object, Sequence call, Sequence ret, int start, int end, int level) {
		this.object = object;
		this.call = call;
		this.ret = ret;
		this.start = start;
		this.end = end;
		this.level = level;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getLevel() {
		return level;
	}

	public Sequence getCallSequence() {
		return call;
	}
}
