/*
 * Lays out, in one row, the first count cards of the hand array it shares with the session.
 */
package unnamed;

/**
 * My hand as drawn.
 */
public class Pile {
	/** The cards in the hand. */
	public int count;

	/** The hand's cards. */
	private Card[] cards;

	/**
	 * Creates the pile of the given cards.
	 * @param cards The hand's cards.
	 */
	public Pile(Card[] cards) {
		this.cards = cards;
	}

	/**
	 * Places the first count cards in a row.
	 */
	public void arrange() {
		for (int i = 0; i < count; i++) {
			// Card i sits at x = 20 + 44i, so the 13th starts at 548.
			cards[i].bounds.setBounds(20 + 44 * i, 440, 40, 60);
		}
	}
}
