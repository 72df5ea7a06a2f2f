/*
 * Holds the process-wide settings and canvas, the helpers for the wire's 20-byte name fields, and
 * a background blink.
 */
package unnamed;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import javax.swing.Timer;

/**
 * Shared settings and helpers.
 */
public class Util {
	/** The settings. */
	public static Config config = new Config();

	/** The game's canvas. */
	public static GameCanvas panel;

	/** Turns a name into 20 bytes, UTF-8, NUL padded. */
	public static byte[] toBytes(String name) {
		byte[] bytes = new byte[20];
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		// Longer names are cut at byte 20; shorter ones are left padded with zeros.
		System.arraycopy(text, 0, bytes, 0, Math.min(text.length, 20));
		return bytes;
	}

	/** Reads a name up to the first NUL. */
	public static String parseName(byte[] bytes) {
		return parseName(bytes, 0);
	}

	/** Reads a name from offset up to the first NUL. */
	public static String parseName(byte[] bytes, int offset) {
		int end = offset;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
	}

	/** Blinks the panel. */
	public static void flash(int times) {
		Color color = panel.getBackground();
		// The one-element array lets the timer count down. flash(3) gives six steps 150 ms apart,
		// orange on odd counts, ending on the original colour at 0.
		int[] left = { times * 2 };
		new Timer(150, e -> {
			panel.setBackground(--left[0] % 2 == 0 ? color : Color.ORANGE);
			if (left[0] == 0) {
				((Timer) e.getSource()).stop();
			}
		}).start();
	}
}
