package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A stand-in for the game's table server, which can't be had here: it seats up to
 * four players and plays one table with them over the client's wire, and no more.
 * Start it with: java stubs/TableServer.java PORT
 */
public class TableServer implements Runnable {
	/** Takes the connections. */
	private final ServerSocket server;

	/** Each seat's connection, null when none. */
	private final OutputStream[] out = new OutputStream[4];

	/** Each seat's name, null when free. */
	private final String[] names = new String[4];

	/** Seats that are ready, and seats the server plays for. */
	private final boolean[] ready = new boolean[4], managed = new boolean[4];

	/** Each seat's hand, and the cards it put face down. */
	private final List<List<Integer>> hands = new ArrayList<>(), discards = new ArrayList<>();

	/** Each suit's low and high end, -1 when not open; the totals of the seats. */
	private final int[] low = new int[4], high = new int[4], totals = new int[4];

	/** Is a game running? */
	private boolean game;

	/** Whose turn it is, the cards played, the seat that asked to exit. */
	private int turn, plays, requester;

	/**
	 * Serves on the given socket.
	 * @param server The socket.
	 */
	public TableServer(ServerSocket server) {
		this.server = server;
		for (int i = 0; i < 4; i++) {
			hands.add(new ArrayList<>());
			discards.add(new ArrayList<>());
		}
	}

	/** Serves on the port given. */
	public static void main(String[] args) throws IOException {
		new TableServer(new ServerSocket(Integer.parseInt(args[0]))).run();
	}

	/** Accepts connections, one thread each. */
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			// The socket was closed.
		}
	}

	/** Reads one connection's packets until it ends. */
	private void serve(Socket socket) {
		int id = -1;
		try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			while (true) {
				int code = in.readInt();
				ByteBuffer p = ByteBuffer.allocate(8 + in.readInt());
				p.putInt(0, code).putInt(4, p.capacity() - 8);
				in.readFully(p.array(), 8, p.capacity() - 8);
				synchronized (this) {
					if (code == 520 && id < 0) {
						id = login(socket, name(p, 8));
					} else if (id >= 0) {
						handle(id, code, p);
					}
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (id >= 0) {
					leave(id);
				}
			}
		}
	}

	/** Seats a player; returns its seat, or closes a full table's connection. */
	private int login(Socket socket, String name) throws IOException {
		int id = Arrays.asList(names).indexOf(null);
		if (id < 0) {
			socket.close();
			return id;
		}
		names[id] = name;
		out[id] = socket.getOutputStream();
		totals[id] = 0;
		seats();
		all(named(packet(-2147483109, 36).putInt(8, 1), 16, name));
		all(named(packet(554, 28), 8, name));
		return id;
	}

	/** Handles a packet of a seated player, then plays for managed seats. */
	private void handle(int id, int code, ByteBuffer p) {
		switch (code) {
		case -2147483126 -> {
			if (!game) {
				managed[id] |= p.getInt(52) == 1;
				state(id);
				ready(id);
			}
		}
		case 523 -> play(id, p.get(9));
		case 526 -> {
			requester = id;
			for (int i = 0; i < 4; i++) {
				if (i != id) {
					send(i, p);
				}
			}
		}
		case 527 -> send(requester, p);
		case 538 -> {
			ByteBuffer reply = named(packet(-2147483110, 32).putInt(8, game ? 1 : 0), 12, names[id]);
			if (game) {
				managed[id] = true;
				all(reply);
			} else {
				send(id, reply);
			}
		}
		case 106498 -> {
			managed[id] = p.getInt(12) == 1;
			state(id);
			if (game) {
				List<Integer> hand = hands.get(id), lost = discards.get(id);
				ByteBuffer b = packet(106498, 20 + hand.size() + lost.size());
				b.put(8, (byte) id).putInt(12, managed[id] ? 1 : 0).put(16, (byte) hand.size()).put(17, (byte) lost.size());
				int pos = 20;
				for (int card : hand) {
					b.put(pos++, (byte) card);
				}
				for (int card : lost) {
					b.put(pos++, (byte) card);
				}
				send(id, b);
			} else if (managed[id]) {
				ready(id);
			}
		}
		default -> {
			// A ping.
		}
		}
		while (game && managed[turn]) {
			List<Integer> hand = hands.get(turn);
			play(turn, hand.stream().filter(this::playable).findFirst().orElse(hand.get(0)));
		}
	}

	/** A seat's connection ended. */
	private void leave(int id) {
		out[id] = null;
		all(named(packet(553, 28), 8, names[id]));
		if (game && managed[id]) {
			return;
		}
		if (game) {
			all(packet(106504, 16).put(8, (byte) id).putInt(12, 1));
			all(packet(-2147377151, 8));
			gameOver();
		}
		names[id] = null;
		ready[id] = false;
		managed[id] = false;
		seats();
	}

	/** Sends the seat list and the state to each player. */
	private void seats() {
		for (int id = 0; id < 4; id++) {
			ByteBuffer b = packet(521, 96).put(8, (byte) id);
			for (int i = 0; i < 4; i++) {
				if (names[i] != null) {
					named(b.put(12 + i, (byte) 1), 16 + 20 * i, names[i]);
				}
			}
			send(id, b);
			state(id);
		}
	}

	/** Sends a player the state: mode 4 when managed, last scores and totals. */
	private void state(int id) {
		ByteBuffer b = packet(106497, 72).putInt(8, managed[id] ? 4 : 0).putInt(24, 44);
		for (int i = 0; i < 4; i++) {
			b.putInt(40 + 4 * i, score(i)).putInt(56 + 4 * i, totals[i]);
		}
		send(id, b);
	}

	/** Marks a seat ready, tells all, and deals when four are ready and one isn't managed. */
	private void ready(int id) {
		ready[id] = true;
		all(packet(-2147483126, 56).putInt(8, 1).put(12, (byte) id).putInt(52, managed[id] ? 1 : 0));
		for (int i = 0; i < 4; i++) {
			if (!ready[i] || names[i] == null) {
				return;
			}
		}
		if (managed[0] && managed[1] && managed[2] && managed[3]) {
			return;
		}
		List<Integer> deck = new ArrayList<>();
		for (int card = 0; card < 52; card++) {
			deck.add(card);
		}
		Collections.shuffle(deck);
		Arrays.fill(low, -1);
		Arrays.fill(high, -1);
		for (int i = 0; i < 4; i++) {
			hands.set(i, new ArrayList<>(deck.subList(13 * i, 13 * i + 13)));
			discards.get(i).clear();
			ready[i] = false;
			if (hands.get(i).contains(45)) {
				turn = i;
			}
		}
		game = true;
		plays = 0;
		for (int i = 0; i < 4; i++) {
			ByteBuffer b = packet(524, 44).put(9, (byte) turn);
			for (int j = 0; j < 4; j++) {
				b.putInt(12 + 4 * j, managed[j] ? 1 : 0);
			}
			for (int k = 0; k < 13; k++) {
				b.put(28 + k, (byte) (int) hands.get(i).get(k));
			}
			send(i, b);
		}
	}

	/** Plays a card for a seat: checks turn and rule, then tells all. */
	private void play(int id, int card) {
		if (!game) {
			return;
		}
		List<Integer> hand = hands.get(id);
		int error = id != turn ? 2 : !hand.contains(card) || !playable(card) && hand.stream().anyMatch(this::playable) ? 1 : 0;
		if (error > 0) {
			send(id, packet(-2147483118, 20).putInt(12, id).putInt(16, error));
			return;
		}
		hand.remove((Integer) card);
		boolean open = playable(card);
		if (!open) {
			discards.get(id).add(card);
		} else if (card % 13 == 6) {
			low[card / 13] = high[card / 13] = card;
		} else if (card % 13 < 6) {
			low[card / 13] = card;
		} else {
			high[card / 13] = card;
		}
		for (int i = 0; i < 4; i++) {
			send(i, packet(523, 12).put(8, (byte) id).put(9, (byte) (open || i == id ? card : -8)));
		}
		turn = (turn + 1) % 4;
		if (++plays == 52) {
			gameOver();
		}
	}

	/** Can the card be played on the suit rows? The game opens with 45. */
	private boolean playable(int card) {
		int suit = card / 13, rank = card % 13;
		return plays == 0 ? card == 45 : rank == 6 || low[suit] >= 0 && (rank < 6 && card == low[suit] - 1 || rank > 6 && card == high[suit] + 1);
	}

	/** The score of a seat: rank + 1 of each card it put face down. */
	private int score(int id) {
		return discards.get(id).stream().mapToInt(card -> card % 13 + 1).sum();
	}

	/** Ends the game: results to all; managed seats stay ready. */
	private void gameOver() {
		game = false;
		Integer[] order = { 0, 1, 2, 3 };
		Arrays.sort(order, Comparator.comparingInt(this::score));
		ByteBuffer b = packet(106501, 84);
		for (int i = 0; i < 4; i++) {
			totals[i] += score(i);
			b.put(12 + i, (byte) (int) order[i]).putInt(52 + 4 * i, totals[i]).putInt(68 + 4 * i, score(order[i]));
		}
		all(b);
		for (int i = 0; i < 4; i++) {
			if (managed[i] && names[i] != null) {
				ready(i);
			}
		}
	}

	/** A new packet with its code and length. */
	private static ByteBuffer packet(int code, int size) {
		return ByteBuffer.allocate(size).putInt(0, code).putInt(4, size - 8);
	}

	/** Writes a name, 20 bytes, at pos. */
	private static ByteBuffer named(ByteBuffer b, int pos, String name) {
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		return b.put(pos, text, 0, Math.min(20, text.length));
	}

	/** Reads the name at pos, up to the first NUL. */
	private static String name(ByteBuffer p, int pos) {
		int end = pos;
		while (end < pos + 20 && end < p.capacity() && p.get(end) != 0) {
			end++;
		}
		return new String(p.array(), pos, end - pos, StandardCharsets.UTF_8);
	}

	/** Sends a packet to a seat, if connected. */
	private void send(int id, ByteBuffer b) {
		try {
			if (out[id] != null) {
				out[id].write(b.array());
			}
		} catch (IOException e) {
			out[id] = null;
		}
	}

	/** Sends a packet to every seat. */
	private void all(ByteBuffer b) {
		for (int i = 0; i < 4; i++) {
			send(i, b);
		}
	}
}
