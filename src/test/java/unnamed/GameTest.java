/*
 * Each test starts a TableServer on a free port and connects four canvases, p0 to p3. It drives
 * them through press, answer and session fields, then polls the status lines, seats and piles that
 * the replies change. Helpers deal a game and auto-play turns until a condition holds. rules()
 * checks seat mapping, sorting and playability with no server at all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.TableServer;

/**
 * What the client does, four clients against the stand-in table server; then the rules.
 */
public class GameTest {
	private ServerSocket server;
	private GameCanvas[] c = new GameCanvas[4];

	@Before
	public void seat() throws Exception {
		server = new ServerSocket(0);
		new Thread(new TableServer(server)).start();
		for (int i = 0; i < 4; i++) {
			GameCanvas q = c[i] = new GameCanvas();
			// Each client waits for its own seat name before the next connects, so logins arrive
			// in loop order and p_i gets server seat i.
			q.room.connect("localhost", server.getLocalPort(), "p" + i);
			await(() -> q.session.seats[1].name != null);
		}
	}

	@After
	public void stop() throws Exception {
		// Util.config is static, so a managed setting would otherwise leak into the next test.
		Util.config.managed = false;
		for (GameCanvas q : c) {
			q.close();
		}
		server.close();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 × 10 ms, about 3 s, then asserts, so a timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The seat of server seat id as client q sees it. */
	private static Seat seat(GameCanvas q, int id) {
		return q.session.seats[q.session.seatOf(id)];
	}

	/** All press start; returns once 7♠ is out everywhere. */
	private void deal() throws InterruptedException {
		for (GameCanvas q : c) {
			q.press(0);
		}
		for (GameCanvas q : c) {
			// suitPiles[3][1] is the spade row's high end, and 45 is ♠7, so any value from 45
			// means the game has opened.
			await(() -> q.session.suitPiles[3][1].value >= 45);
		}
	}

	/** The client from c[from] on whose turn it is, with more than its last card, or null. */
	private GameCanvas turn(int from) {
		for (int i = from; i < 4; i++) {
			synchronized (c[i].session) {
				// A turn counts only on local seat 1, with more than one card, status 1 and not
				// managed. play therefore never empties a hand or acts for a managed seat.
				if (c[i].turn == 1 && c[i].pile.count > 1 && c[i].session.seats[1].status == 1 && !c[i].session.managed) {
					return c[i];
				}
			}
		}
		return null;
	}

	/** Has the game ended on q, with start lit? */
	private static boolean over(GameCanvas q) {
		return ((MarkedCard) q.slots[0]).highlighted;
	}

	/** Chooses p's card at index i and presses play; returns the card. */
	private static int playAt(GameCanvas p, int i) {
		int card = p.session.handCards[i].value;
		p.session.handCards[i].setSelected(true);
		p.press(3);
		return card;
	}

	/** Auto-plays the turns of c[from] on until done holds. */
	private void play(int from, BooleanSupplier done) throws InterruptedException {
		for (int k = 0; k < 3000 && !done.getAsBoolean(); k++) {
			GameCanvas p = turn(from);
			if (p != null) {
				int count = p.pile.count;
				p.press(0);
				await(() -> p.pile.count < count);
			}
			Thread.sleep(1);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void sitShowsNamesInPlace() throws Exception {
		for (int i = 0; i < 4; i++) {
			GameSession s = c[i].session;
			for (int j = 0; j < 4; j++) {
				// For client 2, j = 0 is id 1, which logged in earlier and is expected at 0; j = 1
				// is id 2, itself, at 1.
				int id = (i + 3 + j) % 4, status = id < i ? 0 : 1;
				Seat seat = s.seats[j];
				await(() -> seat.name.equals("p" + id) && seat.status == status);
			}
		}
	}

	@Test
	public void readyShowsOnEveryClient() throws Exception {
		c[2].press(0);
		for (GameCanvas q : c) {
			await(() -> seat(q, 2).status == 2);
		}
		assertTrue(c[2].busy);
	}

	@Test
	public void dealSortsAndMarksTheHand() throws Exception {
		deal();
		int cards = 0;
		for (GameCanvas q : c) {
			GameSession s = q.session;
			for (int i = 0; i < q.pile.count; i++, cards++) {
				assertTrue(i == 0 || s.handCards[i - 1].value > s.handCards[i].value);
				assertEquals(s.isPlayable(s.handCards[i].value), s.handCards[i].playable);
			}
		}
		// The count is 51 because 7♠ has already been played when deal returns.
		assertEquals(51, cards);
	}

	@Test
	public void chosenCardGrowsItsRow() throws Exception {
		deal();
		play(0, () -> turn(0) != null && turn(0).session.hasPlayable);
		GameCanvas p = turn(0);
		int i = 0;
		while (!p.session.handCards[i].playable) {
			i++;
		}
		int card = playAt(p, i);
		for (GameCanvas q : c) {
			// Ranks below 6 go to the low end [0] and the rest to the high end [1]: card 19, ♣7,
			// lands in suitPiles[1][1].
			await(() -> q.session.suitPiles[card / 13][card % 13 < 6 ? 0 : 1].value == card);
		}
		await(() -> p.turn == 2);
		for (i = 0; i < p.pile.count; i++) {
			assertNotEquals(card, p.session.handCards[i].value);
		}
	}

	@Test
	public void discardIsCountedEverywhere() throws Exception {
		deal();
		play(0, () -> turn(0) != null && !turn(0).session.hasPlayable);
		GameCanvas p = turn(0);
		int card = playAt(p, 0);
		for (GameCanvas q : c) {
			await(() -> seat(q, p.session.seats[1].index).discards == 1);
		}
		assertEquals(card, p.session.discardedCards[0]);
	}

	@Test
	public void autoPlayTakesFirstPlayableCard() throws Exception {
		deal();
		await(() -> turn(0) != null);
		GameCanvas p = turn(0);
		Card[] hand = p.session.handCards;
		int count = p.pile.count;
		int card = hand[count - 1].value;
		for (int i = count - 1; i >= 0; i--) {
			// Walking down from the last card leaves card as the first playable one, or as the
			// last card when none is playable.
			card = hand[i].playable ? hand[i].value : card;
		}
		p.press(0);
		await(() -> p.pile.count == count - 1);
		for (int i = 0; i < count - 1; i++) {
			assertNotEquals(card, hand[i].value);
		}
	}

	@Test
	public void refusedPlaysShowTheError() throws Exception {
		deal();
		// Waits for a turn holding both playable and unplayable cards, so the loop below finds an
		// unplayable one.
		play(0, () -> turn(0) != null && turn(0).session.hasPlayable && turn(0).session.selectedCount < turn(0).pile.count);
		GameCanvas p = turn(0);
		// Errors shown through showError land on Util.panel's status line, so Util.panel is
		// pointed at the client that should get this one.
		GameCanvas other = Util.panel = p == c[0] ? c[1] : c[0];
		playAt(other, 0);
		await(() -> other.status.equals("错误：错误信息：出牌方不对"));

		Util.panel = p;
		int i = 0;
		while (p.session.handCards[i].playable) {
			i++;
		}
		playAt(p, i);
		await(() -> p.status.equals("错误：错误信息：牌不合规则"));
	}

	@Test
	public void gameOverShowsScoresAndTotals() throws Exception {
		deal();
		play(0, () -> over(c[3]));
		for (GameCanvas q : c) {
			await(() -> over(q));
			int score = 0;
			for (int k = 0; k < q.session.seats[1].discards; k++) {
				// Each face-down card scores its rank + 1: ♠7 (45) and ♦A (0) give 7 + 1 = 8.
				score += q.session.discardedCards[k] % 13 + 1;
			}
			assertEquals(score, q.session.seats[1].total);
			assertEquals(score, seat(c[0], q.session.seats[1].index).total);
		}
		assertTrue(c[3].status.startsWith("游戏得分：右："));
	}

	@Test
	public void exitRequestIsAnsweredByTheOthers() throws Exception {
		c[0].press(2);
		for (int i = 1; i < 4; i++) {
			GameCanvas q = c[i];
			await(() -> q.status.equals("询问：p0请求退出. 您同意吗?"));
		}
		// Answers go straight to answer with code 3, as the question box would send them: one no,
		// then one yes.
		c[1].answer(3, false);
		await(() -> c[0].status.startsWith("提示：p1拒绝了你的请求。"));
		c[2].answer(3, true);
		await(() -> c[0].status.startsWith("提示：你的请求得到了同意。"));
		c[0].answer(5, true);
		await(() -> !c[0].room.sender.connected);
	}

	@Test
	public void trusteeExitOnlyDuringAGame() throws Exception {
		c[1].answer(4, true);
		await(() -> c[1].status.startsWith("提示：托管退出失败"));
		deal();
		Util.panel = c[0];
		// During a game, the trustee exit leaves c[0] disconnected, yet the others can still
		// finish.
		c[0].answer(4, true);
		await(() -> !c[0].room.sender.connected);
		play(1, () -> over(c[1]));
	}

	@Test
	public void managedHandsArePlayedByTheServer() throws Exception {
		Util.config.managed = true;
		c[0].press(0);
		await(() -> c[0].session.managed);
		Util.config.managed = false;
		deal();
		GameSession s = c[1].session;
		synchronized (s) {
			// The hand is emptied so that only a refill after managed is turned on can pass the
			// wait below.
			for (Card card : s.handCards) {
				card.setValue(-1);
			}
		}
		c[1].press(1);
		await(() -> s.managed && s.handCards[0].value >= 0);
		// Driving from c[2] leaves the managed c[0] and c[1] alone; both must end with empty
		// hands.
		play(2, () -> over(c[2]));
		assertEquals(0, c[0].pile.count);
		assertEquals(0, c[1].pile.count);
	}

	@Test
	public void presenceIsShownOnTheSeats() throws Exception {
		c[3].close();
		await(() -> seat(c[0], 3).status == 5);
		c[3] = new GameCanvas();
		c[3].room.connect("localhost", server.getLocalPort(), "p4");
		await(() -> seat(c[0], 3).status == 1);
		deal();
		c[0].close();
		for (int i = 1; i < 3; i++) {
			GameCanvas q = c[i];
			await(() -> q.session.forced && q.status.equals("p0 已经断线，游戏结束!") && over(q));
		}
	}

	@Test
	public void heartbeatAndLostConnection() throws Exception {
		try (ServerSocket table = new ServerSocket(0)) {
			GameCanvas g = new GameCanvas();
			g.room.connect("localhost", table.getLocalPort(), "x");
			Socket peer = table.accept();
			DataInputStream in = new DataInputStream(peer.getInputStream());
			in.skipNBytes(28);
			g.session.onTick(System.currentTimeMillis() + 60000);
			// A tick 60 s ahead must send a ping, eight zero bytes read as one long 0.
			assertEquals(0, in.readLong());

			g.session.managed = true;
			g.session.seats[1].status = 2;
			peer.close();
			// Closing the peer ends the reader thread, which must reset seat 1 and show the
			// lost-connection message even while managed and ready.
			await(() -> g.session.seats[1].status == 0 && g.status.equals("与游戏服务器连接中断,游戏结束!"));
			g.close();
		}
	}

	@Test
	public void rules() {
		GameSession s = new GameCanvas().session;
		s.seats[0].index = 3;
		// With server id 3 at local seat 0, my id is 0, and the test expects local = (id + 1) mod
		// 4: 3 → 0, 0 → 1, 2 → 3.
		assertEquals(0, s.seatOf(3));
		assertEquals(1, s.seatOf(0));
		assertEquals(3, s.seatOf(2));

		int[] hand = { 5, 20, 8, 7 };
		for (int i = 0; i < 4; i++) {
			s.handCards[i].setValue(hand[i]);
		}
		s.sortCards(s.handCards, 4);
		for (int i = 0; i < 4; i++) {
			assertEquals(new int[] { 20, 8, 7, 5 }[i], s.handCards[i].value);
		}
		s.seats[1].cardCount = 4;
		s.clearPiles();
		// With the rows cleared, none of 20, 8, 7, 5 is playable, so the auto choice is index 3,
		// the last card.
		assertFalse(s.updatePlayable());
		assertEquals(3, s.chooseAutoIndex());

		s.suitPiles[0][0].setValue(6);
		s.suitPiles[0][1].setValue(6);
		// The ♦ row is opened at 6: 5 and 7 touch its ends, and 19 (♣7) has rank 6. 8 touches
		// neither end, and 20 needs the ♣ row open.
		assertTrue(s.isPlayable(5) && s.isPlayable(7) && s.isPlayable(19));
		assertFalse(s.isPlayable(8) || s.isPlayable(20) || s.isPlayable(-8));
		assertTrue(s.updatePlayable());
		// The sorted hand holds two playable cards, 7 and 5 at indexes 2 and 3. That gives a count
		// of 2 and index 2 as the auto choice.
		assertEquals(2, s.selectedCount);
		assertEquals(2, s.chooseAutoIndex());
	}
}
