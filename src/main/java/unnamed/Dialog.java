/*
 * Every message goes through open, which first writes "title：text" onto the owner's status line
 * with line breaks flattened. Unless Java runs headless, it then queues a JOptionPane box on the
 * Swing event thread and, once the box closes, calls owner.answer(code, yes). Scores and errors
 * always go to Util.panel, the other kinds to the canvas passed in.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Messages and questions; each is also shown on the canvas' status line, and
 * the box opens later on the Swing thread, so the caller goes on at once.
 */
public class Dialog {
	/** Shows the scores. */
	public void showScores(String title, String text) {
		open(title, text, Util.panel, JOptionPane.PLAIN_MESSAGE, 0);
	}

	/** Shows an error. */
	public void showError(String title, String text) {
		open(title, text, Util.panel, JOptionPane.ERROR_MESSAGE, 0);
	}

	/** Shows a notice. */
	public void notify(String title, String text, GameCanvas owner) {
		open(title, text, owner, JOptionPane.INFORMATION_MESSAGE, 0);
	}

	/** Shows a message; OK answers the canvas with the code. */
	public void show(String title, String text, GameCanvas owner, int code) {
		open(title, text, owner, JOptionPane.INFORMATION_MESSAGE, code);
	}

	/** Asks yes or no; the canvas gets the answer with the code. */
	public void ask(String title, String text, GameCanvas owner, int code) {
		open(title, text, owner, JOptionPane.QUESTION_MESSAGE, code);
	}

	/**
	 * Shows the text on the status line and opens the box.
	 * @param type The JOptionPane message type.
	 * @param code What the answer is for, 0 for nothing.
	 */
	private void open(String title, String text, GameCanvas owner, int type, int code) {
		owner.showStatus(title + "：" + text.replace('\n', ' '));
		if (GraphicsEnvironment.isHeadless()) {
			// Headless, no box opens and answer is never called, so the status line is the only
			// trace.
			return;
		}
		SwingUtilities.invokeLater(() -> {
			boolean yes = true;
			if (type == JOptionPane.QUESTION_MESSAGE) {
				// Closing the question box without a choice counts as no; a message box always
				// answers yes.
				yes = JOptionPane.showConfirmDialog(owner, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			} else {
				JOptionPane.showMessageDialog(owner, text, title, type);
			}
			owner.answer(code, yes);
		});
	}
}
