/*
 * Builds a fixed-size, non-resizable about dialog that shows the application icon above a short
 * HTML block with the name, version and licence text. All of the work happens in the constructor,
 * so a caller only has to make the dialog visible.
 */
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

class AboutDialog extends JDialog {
	public AboutDialog(Frame owner) {
		super(owner);

		JLabel label = new JLabel(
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
			new ImageIcon(WordPod.class.getResource("WordPod.png")),
			SwingConstants.CENTER
		);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		// The 20 px empty border on every side becomes part of the label's preferred size, so it
		// shows up as padding when the dialog is packed.
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(label);

		// pack must run after the label is added so the window takes the label's size; passing
		// null to setLocationRelativeTo centres the dialog on the screen.
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
	}
}
