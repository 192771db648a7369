package bralazo.logmanager;

/**
 * The list that holds phase detection results: it owns the scale shared by every row and the
 * table's tooltip.
 */
public interface PhaseDetectionResultList {
	/**
	 * Position in [0, 1] of a call index within the Phases column.
	 */
	public double getScaledPosition(int phaseTimestamp);

	/**
	 * The mouse is over no phase: hide the tooltip.
	 */
	public void onMouseLeave();
}
