/*
 * Builds the same about text and icon as a label, with the text centred under the image, and shows
 * that label as the body of a plain, titled message box owned by a given frame.
 */
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

class AboutPane extends JLabel {
	public AboutPane() {
		super(
			"<html><center>" +
				"<b>WordPod</b>" +
				"<small>" +
					"<br><br>" +
					"Version 1.2<br><br>" +
					"Wordpod is free software,<br>licensed under the GNU GPL." +
					"<br><br>" +
					"Copyright 2005, 2006 Sam Rivers." +
				"</small>" +
			"</center></html>",
			new ImageIcon(WordPod.class.getResource("logo.png")),
			SwingConstants.CENTER
		);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
	}

	/**
	 * showMessageDialog is modal, so this call blocks until the user closes the box; PLAIN_MESSAGE
	 * keeps the standard info icon from appearing beside the label's own image.
	 */
	public void show(Frame owner) {
		JOptionPane.showMessageDialog(owner, this, "About", JOptionPane.PLAIN_MESSAGE);
	}
}
