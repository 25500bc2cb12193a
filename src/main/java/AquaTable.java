/*
 * Paints a JTable in a striped list style. The default grid is turned off and replaced by
 * hand-drawn column separators, and alternating row colours continue into the empty area below the
 * last row. prepareRenderer sets the colours of each real cell. paint then fills the space the
 * table stretches into with more stripes and draws the separators last, so they sit on top of
 * both. Boolean columns use a checkbox scaled down by sizeFactor.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class AquaTable extends JTable {
	private static final Color
		rowStripeColor = new Color(237, 243, 254),
		selectedColor = new Color(61, 128, 223),
		gridColor = new Color(217, 217, 217),
		selectedGridColor = new Color(52, 109, 190);
	/**
	 * Fraction of the cell size that the drawn checkbox occupies, centred in the cell.
	 */
	static final double sizeFactor = 0.8;

	public AquaTable(TableModel m) {
		super(m);
		setDefaultRenderer(Boolean.class, new SmallCheckBoxRenderer());
		setDefaultEditor(Boolean.class, new SmallCheckBoxEditor());
		setShowGrid(false);
		// Consuming every key press that is not an action key stops it from reaching the table's
		// key bindings. Arrows, page keys, function keys and the like still work as usual.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!e.isActionKey())
					e.consume();
			}
		});
	}

	public void paint(Graphics g) {
		super.paint(g);
		paintExtraRows(g);
		paintGridLines(g);
	}

	/**
	 * Fills stripes from the first row past the model's rows down to the bottom of the clip. With
	 * 3 rows, a row height of 16 and a clip from 0 to 100, rows 3 to 6 are painted at y 48 to 96.
	 * This space exists only when getScrollableTracksViewportHeight stretches the table.
	 */
	private void paintExtraRows(Graphics g) {
		Rectangle clip = g.getClipBounds();
		for (
			int i = getRowCount();
			i <= (clip.y + clip.height) / getRowHeight();
			i++
		) {
			g.setColor(getRowColor(i));
			g.fillRect(clip.x, i * getRowHeight(), clip.width, getRowHeight());
		}
	}

	/**
	 * Draws one separator one pixel left of each column except the first, across the whole clip
	 * height. Each selected row's stretch of that line is then drawn again in the darker selected
	 * colour.
	 */
	private void paintGridLines(Graphics g) {
		Rectangle clip = g.getClipBounds();
		for (int i = 1; i < getColumnCount(); i++) {
			Rectangle rect = getCellRect(0, i, false);
			int x = rect.x - 1;
			g.setColor(gridColor);
			g.drawLine(x, clip.y, x, clip.y + clip.height);
			g.setColor(selectedGridColor);
			for (int j = 0; j < getSelectedRowCount(); j++) {
				int row = getSelectedRows()[j];
				rect = getCellRect(row, i, false);
				g.drawLine(x, rect.y, x, rect.y + rect.height - 1);
			}
		}
	}

	/**
	 * Even rows use the table background and odd rows use the stripe colour, matching the rows
	 * painted in paintExtraRows.
	 */
	private Color getRowColor(int row) {
		if (row % 2 == 0)
			return getBackground();
		else
			return rowStripeColor;
	}

	/**
	 * Inside a viewport taller than the table's preferred height, the table stretches to fill the
	 * viewport, which leaves room for the extra striped rows.
	 */
	public boolean getScrollableTracksViewportHeight() {
		if (getParent() instanceof JViewport)
			return getParent().getHeight() > getPreferredSize().height;
		return false;
	}

	/**
	 * Overrides whatever colours the renderer chose, so selection and striping look the same in
	 * every column. The cast assumes each renderer component is a JComponent, and the 5 px empty
	 * border pads the cell text on the left and right.
	 */
	public Component prepareRenderer(
		TableCellRenderer renderer, int row, int column
	) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (isCellSelected(row, column)) {
			c.setBackground(selectedColor);
			c.setForeground(Color.white);
		} else {
			c.setBackground(getRowColor(row));
			c.setForeground(Color.black);
		}
		((JComponent) c).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		return c;
	}

	/** Small checkbox renderer **/

	class SmallCheckBox extends JCheckBox {
		public SmallCheckBox(String text, boolean selected) {
			super(text, selected);
		}

		/**
		 * Paints the normal checkbox into a full-size offscreen image, fills the cell with the
		 * background colour, then draws the image scaled around the centre. For a 50 by 20 cell,
		 * padX is 20 and padY is 8, so the image lands at x 5 to 45 and y 2 to 18.
		 */
		public void paint(Graphics g) {
			BufferedImage image = new BufferedImage(
				getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB
			);
			super.paint(image.getGraphics());
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			int midX = getWidth() / 2;
			int midY = getHeight() / 2;
			int padX = new Double(sizeFactor * getWidth() / 2).intValue();
			int padY = new Double(sizeFactor * getHeight() / 2).intValue();
			g.drawImage(
				image,
				midX - padX, midY - padY, midX + padX, midY + padY,
				0, 0, getWidth(), getHeight(),
				this
			);
		}
	}

	class SmallCheckBoxRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column
		) {
			// The cell value is unboxed, so Boolean columns must hold non-null values; a new
			// checkbox is built for each cell that is painted.
			return new SmallCheckBox("", (Boolean) value);
		}
	}

	class SmallCheckBoxEditor extends DefaultCellEditor {
		public SmallCheckBoxEditor() {
			super(new SmallCheckBox("", false));
			// The editing checkbox uses the selection colour, because the cell being edited is
			// also the selected one.
			getComponent().setBackground(selectedColor);
		}
	}
}
