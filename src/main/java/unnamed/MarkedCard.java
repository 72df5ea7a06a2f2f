package unnamed;

/**
 * A card of my hand, or a slot button.
 */
public class MarkedCard extends Card {
	/** Is it in the hand? */
	public boolean marked;

	/** Is it highlighted? */
	public boolean highlighted;
}
