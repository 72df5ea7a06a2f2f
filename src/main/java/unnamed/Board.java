/*
 * Paints the table from the canvas' session each time it is drawn. Each of the four local seats
 * gets three lines at its fixed place: name and status, hand and face-down counts, then points and
 * total. Each suit then gets one line showing its row's two ends. Only the canvas is stored, so
 * every paint reads the current session and turn.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The table: the four seats and the four suit rows.
 */
public class Board {
	/** Where seats 0 (right), 1 (me), 2 (left) and 3 (top) are drawn. */
	private static final int[][] PLACES = { { 600, 200 }, { 300, 340 }, { 20, 200 }, { 300, 30 } };

	/** The canvas. */
	private GameCanvas canvas;

	/**
	 * Creates the board of a canvas.
	 * @param canvas The canvas.
	 */
	public Board(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Redraws the board.
	 */
	public void redraw() {
		canvas.repaint();
	}

	/**
	 * Paints the seats and the suit rows.
	 * @param g The graphics.
	 */
	public void paint(Graphics g) {
		GameSession session = canvas.session;
		for (int i = 0; i < 4; i++) {
			Seat seat = session.seats[i];
			String status = switch (seat.status) {
			case 1, 16 -> "入座";
			case 2 -> "准备";
			case 5 -> "离线";
			case 17 -> "托管";
			default -> "";
			};
			int x = PLACES[i][0];
			int y = PLACES[i][1];
			// A seat is yellow only while the turn is on it and it still holds cards, so a seat
			// that has played out stays white.
			g.setColor(canvas.turn == i && seat.cardCount > 0 ? Color.YELLOW : Color.WHITE);
			g.drawString((seat.online ? seat.name : "空座") + "  " + status, x, y);
			g.drawString("手牌 " + seat.cardCount + "  扣牌 " + seat.discards, x, y + 20);
			g.drawString("积分 " + seat.points + "  合计 " + seat.total, x, y + 40);
		}

		g.setColor(Color.WHITE);
		for (int suit = 0; suit < 4; suit++) {
			Card[] row = session.suitPiles[suit];
			// row[0] is the low end and row[1] the high end, and a dash shows while the low end is
			// empty (-1). Suit 2 (♥), for example, is drawn at y = 140 + 80 = 220.
			g.drawString(Card.SUITS.charAt(suit) + "   " + (row[0].value < 0 ? "—" : row[0] + " … " + row[1]), 320, 140 + 40 * suit);
		}
	}
}
