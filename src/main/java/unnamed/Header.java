package unnamed;

/**
 * The header of a state packet.
 */
public class Header {
	/** The mode: above 3 when my hand is managed. */
	public int mode;

	/** The flags: above 0 when a turn is pending. */
	public int flags;
}
