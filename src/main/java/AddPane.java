/*
 * Builds the options form shown before a source text is imported: a language and a character
 * encoding for reading the file, two split strings, and wrap and regex switches. The constructor
 * fills both combo boxes from the runtime's lists and lays out two bordered panels with
 * GridBagLayout. show runs the form as a modal OK/Cancel dialog, and the getters then read the
 * user's choices from the live widgets.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class AddPane extends JPanel {
	private JLabel
		split1Label = new JLabel("Split by:", SwingConstants.RIGHT),
		split2Label = new JLabel("and:", SwingConstants.RIGHT),
		encodingLabel = new JLabel("Encoding:", SwingConstants.RIGHT),
		languageLabel = new JLabel("Language:", SwingConstants.RIGHT);

	private JTextField
		split1Field = new JTextField("Chapter", 20),
		split2Field = new JTextField(20);

	private JCheckBox
		wrapCheckBox = new JCheckBox("Wrap to screen", true),
		regexCheckBox = new JCheckBox("Split using regex", false);

	private JComboBox encodingList, languageList;
	private ArrayList<Locale> languages = new ArrayList<Locale>();

	public AddPane() {
		super(new BorderLayout());

		// availableCharsets is keyed by canonical name and sorted, so the encoding list comes out
		// in alphabetical order.
		SortedMap<String, Charset> charsetMap = Charset.availableCharsets();
		String[] charsets = new String[charsetMap.size()];
		int i = 0;
		for (String c : charsetMap.keySet())
			charsets[i++] = c;

		// Only bare-language locales are kept (for example "fr" but not "fr_CA"), so each language
		// appears once in the list.
		for (Locale l : BreakIterator.getAvailableLocales())
			if (l.getCountry().equals("") && l.getVariant().equals(""))
				languages.add(l);
		Collections.sort(languages, new Comparator<Locale>() {
			public int compare(Locale l1, Locale l2) {
				return l1.getDisplayLanguage().compareTo(l2.getDisplayLanguage());
			}
		});
		// languageNames is filled in the same order as the sorted languages list, and getLanguage
		// depends on the two staying index-aligned.
		String[] languageNames = new String[languages.size()];
		i = 0;
		for (Locale l : languages)
			languageNames[i++] = l.getDisplayLanguage();

		encodingList = new JComboBox(charsets);
		// defaultCharset().name() is a canonical name and so matches a key in the list; if a
		// default is not in a list, setSelectedItem leaves the first entry selected.
		encodingList.setSelectedItem(Charset.defaultCharset().name());
		languageList = new JComboBox(languageNames);
		languageList.setSelectedItem(Locale.getDefault().getDisplayLanguage());

		JPanel sourcePanel = new JPanel(new GridBagLayout());
		sourcePanel.setBorder(titleBorder("Source file"));
		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(titleBorder("Options"));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 5, 2, 5);

		// gridy is left RELATIVE, so each component goes to the first free row in its columns. The
		// labels fill rows 0 and 1 of column 0, and the fields span columns 1 to 3 of the same
		// rows.
		c.gridx = 0;
		sourcePanel.add(languageLabel, c);
		sourcePanel.add(encodingLabel, c);
		optionsPanel.add(split1Label, c);
		optionsPanel.add(split2Label, c);

		c.gridx = 1;  c.gridwidth = 3;  c.weightx = 1;
		sourcePanel.add(languageList, c);
		sourcePanel.add(encodingList, c);
		optionsPanel.add(split1Field, c);
		optionsPanel.add(split2Field, c);

		// The wrap box spans columns 0 and 1, and the regex box spans columns 2 and 3. Both land
		// in row 2 because that is the first row free in their columns.
		c.gridx = 0;  c.gridwidth = 2;  c.weightx = 0.5;  c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);
		optionsPanel.add(wrapCheckBox, c);
		c.gridx = 2;
		optionsPanel.add(regexCheckBox, c);

		split1Label.setLabelFor(split1Field);
		split2Label.setLabelFor(split2Field);
		encodingLabel.setLabelFor(encodingList);
		languageLabel.setLabelFor(languageList);

		add(optionsPanel, BorderLayout.SOUTH);
		add(sourcePanel, BorderLayout.NORTH);
	}

	/**
	 * The border is layered from outside in: a 5 px outer margin, the titled line, then 5 px of
	 * inner padding on the left, right and bottom but none at the top.
	 */
	private Border titleBorder(String title) {
		return BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(title)
			),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)
		);
	}

	/**
	 * Returns true only when OK is pressed; Cancel or closing the window returns false.
	 */
	public boolean show(Frame owner, String title) {
		return JOptionPane.showConfirmDialog(
			owner, this, title,
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
		) == JOptionPane.OK_OPTION;
	}

	public Charset getEncoding() {
		String charset = (String) encodingList.getSelectedItem();
		return Charset.forName(charset);
	}

	/**
	 * Uses the combo box index into the parallel languages list rather than parsing the display
	 * name, since display names are not unique keys.
	 */
	public Locale getLanguage() {
		return languages.get(languageList.getSelectedIndex());
	}

	public String getSplitOne() {
		return split1Field.getText();
	}

	public String getSplitTwo() {
		return split2Field.getText();
	}

	public boolean getWordWrap() {
		return wrapCheckBox.isSelected();
	}

	public boolean getUseRegex() {
		return regexCheckBox.isSelected();
	}
}
