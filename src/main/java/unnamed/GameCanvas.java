/*
 * Builds one client and ties its parts together. The constructor makes the session with its 13
 * hand cards and four pairs of suit ends, then the slot buttons, room, board and pile, all sharing
 * those arrays. Mouse presses go through click to press or to choosing a card, and dialog answers
 * come back through answer. A 100 ms Swing timer feeds the session the time and how long the
 * current turn state has lasted.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The game's canvas: paints the table, my hand and the slot buttons, and turns
 * clicks into the session's actions.
 */
public class GameCanvas extends JPanel {
	/** The slot buttons' labels. */
	private static final String[] LABELS = { "开始", "托管", "退出", "出牌" };

	/** The session. */
	public GameSession session;

	/** The room. */
	public Room room;

	/** The table. */
	public Board board;

	/** My hand. */
	public Pile pile;

	/** The slot buttons: start, managed, exit, play. */
	public Card[] slots = new Card[4];

	/** Am I waiting, so that start and play do nothing? */
	public boolean busy;

	/** Must the display be refreshed? */
	public boolean dirty;

	/** Whose turn it is, as a local seat. */
	public int turn;

	/** The status line. */
	public String status = "";

	/** The turn state. */
	private int turnState;

	/** When the turn state was set. */
	private long stateTime = System.currentTimeMillis();

	/** Ticks the session. */
	private Timer timer;

	/**
	 * Creates the canvas, its session, room, board, hand and slots.
	 */
	public GameCanvas() {
		// Card.refresh, Seat.refresh and the error and score dialogs reach the canvas through
		// Util.panel, so each new canvas takes it over. With several canvases in one process, the
		// last one built gets them.
		Util.panel = this;
		session = new GameSession(this);
		session.handCards = new Card[13];
		session.suitPiles = new Card[4][2];
		for (int i = 0; i < 13; i++) {
			session.handCards[i] = new MarkedCard();
		}
		for (int i = 0; i < 8; i++) {
			session.suitPiles[i / 2][i % 2] = new Card();
		}
		for (int i = 0; i < 4; i++) {
			slots[i] = new MarkedCard();
			// Slots stack at y = 340, 384, 428 and 472, each 34 high with 10 px between.
			slots[i].bounds.setBounds(650, 340 + 44 * i, 90, 34);
		}
		room = new Room(session);
		board = new Board(this);
		// Pile keeps this same handCards array, so it lays out whatever the session puts there.
		pile = new Pile(session.handCards);

		setPreferredSize(new Dimension(760, 540));
		setBackground(new Color(0, 100, 60));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				click(e.getPoint());
			}
		});
		timer = new Timer(100, e -> {
			long now = System.currentTimeMillis();
			session.onTick(now);
			// onIdle gets the milliseconds since the last setTurnState, e.g. about 2500 once a
			// state has held 2.5 s, to the timer's 100 ms grain.
			session.onIdle(turnState, now - stateTime);
		});
		timer.start();
	}

	/**
	 * Chooses the card or presses the slot under the point.
	 * @param point Where the mouse was pressed.
	 */
	private void click(Point point) {
		for (int i = 0; i < 4; i++) {
			if (slots[i].bounds.contains(point)) {
				press(i);
			}
		}
		// Only the first pile.count cards are tested, since the rest keep stale bounds. A lifted
		// card is tested at its unlifted place.
		for (int i = 0; i < pile.count; i++) {
			if (session.handCards[i].bounds.contains(point)) {
				session.deselectAll();
				session.handCards[i].setSelected(true);
				repaint();
			}
		}
	}

	/**
	 * Presses a slot button.
	 * @param slot 0 start, 1 managed, 2 exit, 3 play.
	 */
	public void press(int slot) {
		// While busy, only start and play are ignored; managed and exit still go through.
		if (busy && (slot == 0 || slot == 3)) {
			return;
		}
		switch (slot) {
		case 0:
			((MarkedCard) slots[0]).highlighted = false;
			session.autoPlay();
			break;
		case 1:
			// Sends the opposite of the current managed flag; the local flag is not changed here.
			session.sendManaged(!session.managed);
			break;
		case 2:
			session.sendExitRequest();
			break;
		default:
			session.playSelected();
		}
		repaint();
	}

	/**
	 * Takes the answer of a dialog.
	 * @param code 3 exit request of another player, 4 leave under trustee, 5 exit agreed.
	 * @param yes The answer.
	 */
	public void answer(int code, boolean yes) {
		// Any other code, 0 included, is ignored. A no to code 4 does nothing, and code 5 closes
		// whatever the answer.
		if (code == 3) {
			session.sendExitAnswer(yes);
		} else if (code == 4 && yes) {
			session.sendTrusteeExit();
		} else if (code == 5) {
			close();
		}
	}

	/** Sets the turn state and starts its time. */
	public void setTurnState(int state) {
		turnState = state;
		stateTime = System.currentTimeMillis();
	}

	/** Sets busy, with the wait cursor. */
	public void setBusy(boolean busy) {
		this.busy = busy;
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Places the hand and redraws. */
	public void layout() {
		pile.arrange();
		repaint();
	}

	/** Pushes the drawing to the screen. */
	public void present() {
		Toolkit.getDefaultToolkit().sync();
	}

	/**
	 * Shows whose turn it is and lights the play slot on mine.
	 * @param myTurn Is it my turn?
	 * @param hasPlayable Do I hold a playable card?
	 */
	public void refreshHand(boolean myTurn, boolean hasPlayable) {
		((MarkedCard) slots[3]).highlighted = myTurn;
		if (myTurn) {
			showStatus(hasPlayable ? "轮到你出牌" : "没有能出的牌，请扣一张牌");
		}
		repaint();
	}

	/** Sets how many cards my hand holds. */
	public void setCardCount(int count) {
		// count must be set before arrange, which places only that many cards.
		pile.count = count;
		pile.arrange();
	}

	/** Shows a message on the status line. */
	public void showStatus(String text) {
		status = text;
		repaint();
	}

	/** Refreshes the display. */
	public void tick(long time) {
		dirty = false;
		repaint();
	}

	/**
	 * Closes the game: the timer, the connection and the window.
	 */
	public void close() {
		// Stopping the timer first keeps onTick from running after the connection is gone. Closing
		// the room ends its reader thread through the catch in Room.run. A canvas with no window
		// only skips dispose.
		timer.stop();
		room.close();
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.dispose();
		}
	}

	/**
	 * Paints the table, my hand, the slots and the status line.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
		board.paint(g);
		for (int i = 0; i < pile.count; i++) {
			Card card = session.handCards[i];
			// A chosen card is drawn 14 px higher, a playable one yellow.
			paintCard(g, card.bounds, card.selected ? -14 : 0, card.playable ? Color.YELLOW : Color.WHITE, card.toString());
		}
		for (int i = 0; i < 4; i++) {
			// The managed slot stays lit while the session is managed, even without its highlight;
			// && binds before ||.
			boolean lit = ((MarkedCard) slots[i]).highlighted || i == 1 && session.managed;
			paintCard(g, slots[i].bounds, 0, lit ? Color.ORANGE : Color.LIGHT_GRAY, LABELS[i]);
		}
		g.setColor(Color.WHITE);
		g.drawString(status, 20, 525);
	}

	/**
	 * Paints a card or a slot.
	 * @param lift How far up from its place.
	 */
	private void paintCard(Graphics g, Rectangle r, int lift, Color color, String text) {
		g.setColor(color);
		g.fillRect(r.x, r.y + lift, r.width, r.height);
		g.setColor(Color.BLACK);
		g.drawRect(r.x, r.y + lift, r.width, r.height);
		g.drawString(text, r.x + 5, r.y + lift + 22);
	}
}
