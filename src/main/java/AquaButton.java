/*
 * Makes a flat toolbar-style button from an Action, with the icon above the text and no content
 * fill. It also builds a darker copy of the action's icon to show while the button is held down.
 */
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

class AquaButton extends JButton {
	// Darkening of the pressed button icon
	private static final float darkenFactor = 0.5f;

	public AquaButton(Action action) {
		super(action);

		// The action must carry an ImageIcon as its SMALL_ICON; the pressed image is sized from
		// it.
		ImageIcon icon = (ImageIcon) action.getValue(Action.SMALL_ICON);
		// Red, green and blue are halved and alpha is kept. For example, a pixel (200, 100, 50,
		// 255) becomes (100, 50, 25, 255), so transparent areas stay transparent.
		float[] factors = {darkenFactor, darkenFactor, darkenFactor, 1};
		float[] offsets = {0, 0, 0, 0};
		RescaleOp darken = new RescaleOp(factors, offsets, null);
		BufferedImage pressed = new BufferedImage(
			icon.getIconWidth(), icon.getIconHeight(),
			BufferedImage.TYPE_INT_ARGB
		);
		// The icon is first drawn into an ARGB buffer so that RescaleOp works on a known pixel
		// layout; the filter is then applied in place.
		pressed.createGraphics().drawImage(icon.getImage(), 0, 0, null);
		darken.filter(pressed, pressed);
		setPressedIcon(new ImageIcon(pressed));

		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentAreaFilled(false);
		setIconTextGap(0);
	}
}
