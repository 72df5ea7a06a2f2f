/*
 * Holds one card value, 0 to 51 or -1 for none, with its chosen and playable flags and the
 * rectangle it is painted and hit-tested in. The canvas also uses these as its slot buttons.
 */
package unnamed;

import java.awt.Rectangle;

/**
 * A card, or a button drawn like one.
 */
public class Card {
	/** The suits ♦ ♣ ♥ ♠. */
	public static final String SUITS = "♦♣♥♠";

	/** The ranks A to K. */
	private static final String[] RANKS = "A 2 3 4 5 6 7 8 9 10 J Q K".split(" ");

	/** The card 0..51, -1 when empty. */
	public int value = -1;

	/** Was it chosen by the user? */
	public boolean selected;

	/** Can it be played? */
	public boolean playable;

	/** Where it is drawn. */
	public Rectangle bounds = new Rectangle();

	/** Sets the card. */
	public void setValue(int value) {
		this.value = value;
	}

	/** Chooses or drops the card. */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** Marks the card playable. */
	public void select() {
		// Only playable changes here; the chosen mark is set by setSelected.
		this.playable = true;
	}

	/** Marks the card not playable. */
	public void raise() {
		this.playable = false;
	}

	/** Redraws the card. */
	public void refresh() {
		Util.panel.repaint();
	}

	/** The face of the card, such as ♠7. */
	public String toString() {
		// The suit is value / 13 and the rank value % 13, so 45 gives SUITS[3] and RANKS[6], ♠7.
		// An empty card gives an empty string.
		return value < 0 ? "" : SUITS.charAt(value / 13) + RANKS[value % 13];
	}
}
