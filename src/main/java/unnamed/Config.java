package unnamed;

/**
 * The settings given at the start.
 */
public class Config {
	/** The server's host. */
	public String host;

	/** The server's port. */
	public int port;

	/** My name. */
	public String name;

	/** Does the computer play my hand? */
	public boolean managed;
}
