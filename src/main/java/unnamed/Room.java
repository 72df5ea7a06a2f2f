/*
 * Owns the socket. connect sends the login frame, then starts a daemon thread running run, which
 * reads frames in a loop. Seat lists (521) update seats here, state frames (106497) become a
 * Header for onState, and everything else goes to dispatch. Every listener call therefore runs on
 * that thread, not Swing's. When reading fails, the sender is marked down and the listener is
 * cleared and told.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The room: the connection to the table server and its seats.
 */
public class Room implements Runnable {
	/** The packet being handled. */
	public Packet reader;

	/** The seats; seats[1] is me. */
	public Player[] seats = new Player[4];

	/** Sends to the server. */
	public Sender sender;

	/** The session told of each packet. */
	private GameListener listener;

	/** The connection. */
	private Socket socket;

	/**
	 * Creates a room that tells the given session.
	 * @param listener The session.
	 */
	public Room(GameListener listener) {
		this.listener = listener;
		for (int i = 0; i < 4; i++) {
			seats[i] = new Player();
		}
	}

	/**
	 * Connects, logs in and starts reading.
	 * @param host The server's host.
	 * @param port The server's port.
	 * @param name My name.
	 */
	public void connect(String host, int port, String name) throws IOException {
		socket = new Socket(host, port);
		sender = new Sender(socket.getOutputStream());
		Packet login = new Packet(28);
		// The login frame is code 520, body length 20, then the name cut or padded to 20 bytes: 28
		// bytes in all.
		login.writeInt(0, 520);
		login.writeInt(4, 20);
		login.writeBytes(8, Util.toBytes(name), 20);
		sender.send(login, -1);

		Thread thread = new Thread(this, "room");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads and hands on packets until the connection ends.
	 */
	public void run() {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			while (true) {
				int code = in.readInt();
				int length = in.readInt();
				Packet packet = new Packet(8 + length);
				packet.writeInt(0, code);
				packet.writeInt(4, length);
				in.readFully(packet.data, 8, length);
				reader = packet;

				if (code == 521) {
					// The seat list: seats[j] is server seat (me + 3 + j) % 4.
					int me = packet.readByte(8);
					// With me = 2, seats[0..3] get ids 1, 2, 3, 0, so seats[1] always holds my own
					// id. Byte 12 + id flags a taken seat, and names sit at 16 + 20 * id.
					for (int j = 0; j < 4; j++) {
						int id = (me + 3 + j) % 4;
						seats[j].id = (short) id;
						seats[j].ready = packet.readByte(12 + id) == 1;
						seats[j].nickname = packet.readString(16 + 20 * id, 20);
					}
				} else if (code == 106497) {
					Header header = new Header();
					header.mode = packet.readInt(8);
					header.flags = packet.readInt(12);
					listener.onState(header);
				} else {
					listener.dispatch(code, packet);
				}
			}
		} catch (IOException e) {
			// An end of stream, or the socket closed by Room.close, lands here too.
			sender.connected = false;
			listener.clearStates(true);
			listener.onDisconnect();
		}
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
