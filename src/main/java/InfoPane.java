/*
 * Provides a panel for editing a book's title, author, genre and year. The constructor lays out
 * the four labelled fields on a grid and limits the year field to digit keys. The setters fill the
 * fields, show runs the panel in a modal OK/Cancel dialog, and the getters read the edited values
 * back afterwards.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class InfoPane extends JPanel {
   private JLabel titleLabel = new JLabel("Title:", JLabel.RIGHT);
   private JLabel authorLabel = new JLabel("Author:", JLabel.RIGHT);
   private JLabel genreLabel = new JLabel("Genre:", JLabel.RIGHT);
   private JLabel yearLabel = new JLabel("Year:", JLabel.RIGHT);
   private JTextField titleField = new JTextField(20);
   private JTextField authorField = new JTextField(20);
   private JTextField genreField = new JTextField(0);
   private JTextField yearField = new JTextField(4);
   
   public InfoPane() {
      super(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      GridBagConstraints c = new GridBagConstraints();

      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(2, 5, 2, 5);

      // With gridx fixed at 0 and gridy left at RELATIVE, each label goes one row below the
      // previous one, filling rows 0 to 2.
      c.gridx = 0;
      add(titleLabel, c);
      add(authorLabel, c);
      add(genreLabel, c);

      c.gridx = 1;
      c.gridwidth = 3;
      c.weightx = 1.0;
      add(titleField, c);
      add(authorField, c);
      // The genre field takes a single column, so columns 2 and 3 of row 2 stay free for the year
      // label and field.
      c.gridwidth = 1;
      add(genreField, c);

      // A RELATIVE gridx places each of these after the last component on row 2, to the right of
      // the genre field.
      c.gridx = GridBagConstraints.RELATIVE;
      c.gridy = 2;
      c.weightx = 0.0;
      add(yearLabel, c); // weight will be 0
      add(yearField, c); // weight will be 0

      titleLabel.setLabelFor(titleField);
      authorLabel.setLabelFor(authorField);
      genreLabel.setLabelFor(genreField);
      yearLabel.setLabelFor(yearField);

      yearField.addKeyListener(new KeyAdapter() {
                                  public void keyTyped(KeyEvent e) {
                                     char key = e.getKeyChar();
                                     // Typed characters other than digits are consumed before they
                                     // reach the field.
                                     if(key < '0' || key > '9')
                                        e.consume();
                                  }
                               });
   }

   public boolean show(Frame owner, String title) {
      return(JOptionPane.showConfirmDialog(
                            owner, this, title,
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.PLAIN_MESSAGE)
             == JOptionPane.OK_OPTION);
   }

   public void setTitle(String title) { titleField.setText(title); }
   public void setAuthor(String author) { authorField.setText(author); }
   public void setGenre(String genre) { genreField.setText(genre); }
   /**
    * null clears the field, matching getYear, which turns an empty field back into null.
    */
   public void setYear(Integer year) { yearField.setText(year == null ? "" : year.toString()); }

   public void setTitleEnabled(boolean enabled) {
      titleLabel.setEnabled(enabled);
      titleField.setEnabled(enabled);
   }

   public String getTitle() { return(titleField.getText()); }
   public String getAuthor() { return(authorField.getText()); }
   public String getGenre() { return(genreField.getText()); }
   /**
    * Returns null when the text is empty or is not an int, for example a number too large for an
    * int.
    */
   public Integer getYear() {
      try { return(Integer.parseInt(yearField.getText())); }
      catch(NumberFormatException e) { return(null); }
   }
}
