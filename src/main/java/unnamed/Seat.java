/*
 * Plain data for one local seat, filled by the session and read by Board when painting. update and
 * refresh only repaint Util.panel, which must already be set.
 */
package unnamed;

/**
 * A seat as the session sees it.
 */
public class Seat {
	/** The server seat id. */
	public short index;

	/** The player's name. */
	public String name;

	/** The room's seat. */
	public Player player;

	/** The points. */
	public int points;

	/** Is the seat taken? */
	public boolean online;

	/** 0 idle, 1 or 16 seated, 2 ready, 5 offline, 17 left under trustee. */
	public int status;

	/** The cards in the hand. */
	public int cardCount;

	/** 1 when managed. */
	public int state;

	/** The cards put face down. */
	public int discards;

	/** The total score. */
	public int total;

	/** Redraws the seat with new points. */
	public void update() {
		// Does exactly what refresh does.
		refresh();
	}

	/** Redraws the seat. */
	public void refresh() {
		Util.panel.repaint();
	}
}
