package unnamed;

/**
 * A seat of the room as the server lists it.
 */
public class Player {
	/** The server seat id, 0..3. */
	public short id;

	/** The player's name, empty for a free seat. */
	public String nickname = "";

	/** Is the seat taken? */
	public boolean ready;
}
