/*
 * Reads host, port, name and an optional fourth word into Util.config, then shows the canvas in a
 * window that ends the process when closed, then connects. Fewer than three arguments throw.
 */
package unnamed;

import javax.swing.JFrame;

/**
 * Starts the client: HOST PORT NAME [managed].
 */
public class Main {
	/** Reads the settings, opens the window and connects. */
	public static void main(String[] args) throws Exception {
		Util.config.host = args[0];
		Util.config.port = Integer.parseInt(args[1]);
		Util.config.name = args[2];
		Util.config.managed = args.length > 3 && args[3].equals("managed");

		GameCanvas canvas = new GameCanvas();
		JFrame frame = new JFrame(Util.config.name);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(canvas);
		frame.pack();
		frame.setVisible(true);
		canvas.room.connect(Util.config.host, Util.config.port, Util.config.name);
	}
}
