package unnamed;

/**
 * What the room and the canvas call on a game session.
 */
public interface GameListener {
	/** Handles a state packet; returns 4 if succeeded, 0 otherwise. */
	int onState(Header header);

	/** Handles any other packet by its code. */
	boolean dispatch(int request, Packet reader);

	/** Advances the session to the given time. */
	void onTick(long time);

	/** Lets the session act while the canvas stays in one turn state. */
	void onIdle(int state, long time);

	/** Raised when the connection to the server is lost. */
	void onDisconnect();

	/** Resets the seats. */
	void clearStates(boolean all);
}
