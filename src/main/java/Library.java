/*
 * Serves the user's books as a sorted table model. The books are loaded at construction from a
 * file of serialized Book objects in the application's user directory and written back by
 * saveBooks. A listener added in the constructor re-sorts the list on every table change, so
 * addBook, deleteBook and setValueAt only need to fire a data-changed event. convertOldBooks turns
 * each subdirectory of that directory into a zipped Book while a progress dialog runs.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

class Library extends AbstractTableModel {
   private static final String dataFilename = "Books";
   /**
    * This column order fixes the indexes used by getColumnClass, getValueAt and setValueAt: 0 is
    * the active flag, 1 title, 2 author, 3 genre, 4 year and 5 notes.
    */
   private static final String[] cols = { " ", "Title", "Author", "Genre",
                                          "Year", "Notes" };

   private File dataFile;
   private List<Book> books = new ArrayList<Book>();

   public Library() {
      File dataPath = OS.getOS().userAppDir();
      // The directory is created before the data file is used, so saveBooks can create the file on
      // first use.
      dataPath.mkdirs();
      dataFile = new File(dataPath, dataFilename);

      loadBooks();
      // The list is sorted directly here because the listener that keeps it in order is only added
      // afterwards.
      sortBooks();

      addTableModelListener(new TableModelListener() {
                               public void tableChanged(TableModelEvent e) {
                                  sortBooks();
                               }
                            });
   }

   public void addBook(Book book) {
      books.add(book);
      fireTableDataChanged();
   }

   public Book getBook(int row) { return(books.get(row)); }

   public void deleteBook(int row) {
      // The book's own delete runs before the book leaves the list, and the row index must be in
      // range.
      books.get(row).delete();
      books.remove(row);
      fireTableDataChanged();
   }

   public Collection<Book> getActiveBooks() {
      ArrayList<Book> active = new ArrayList<Book>();
      for(Book book : books) {
         if(book.isActive())
            active.add(book);
      }
      return(active);
   }

   private void sortBooks() { Collections.sort(books); }

   /**
    * Reads Book objects one after another until the stream ends. saveBooks writes no count, so an
    * EOFException is the normal end, and a missing file leaves the library empty. Other failures
    * are reported, and the books read so far are kept.
    */
   private void loadBooks() {
      ObjectInputStream in = null;
      try {
         in = new ObjectInputStream(new FileInputStream(dataFile));
         while(true) {
            books.add((Book)in.readObject());
         }
      }
      catch(FileNotFoundException e) {}
      catch(EOFException e) {}
      catch(Exception e) {
         WordPod.showError(e);
      }
      finally {
         try { if(in != null) in.close(); }
         catch(IOException e) { WordPod.showError(e); }
      }
   }

   public void saveBooks() {
      ObjectOutputStream out = null;
      try {
         // Overwrites the whole file each time, writing the books in their current sorted order.
         out = new ObjectOutputStream(new FileOutputStream(dataFile));
         for(Book book : books)
            out.writeObject(book);
      }
      catch(IOException e) {
         WordPod.showError(e);
      }
      finally {
         try { if(out != null) out.close(); }
         catch(IOException e) { WordPod.showError(e); }
      }
   }

   public void convertOldBooks(MainFrame mainFrame) {
      final File dataDir = OS.getOS().userAppDir();
      File[] subDirs = dataDir.listFiles(new FileFilter() {
                                            public boolean accept(File file) {
                                               return file.isDirectory();
                                            }
                                         });
      if (subDirs.length == 0)
         return;

      new ProgressWorker(mainFrame, "Converting old books...",
                         0, subDirs.length)
      {
         @Override
         public Object construct() {
            ZipOutputStream out = null;
            try {
               // For each subdirectory, the contents are zipped into a new temp file. The stream
               // is then closed and cleared so finally does not close it again, and only after
               // that is a Book added and the directory removed.
               for(int i = 0; i < subDirs.length; i++) {
                  getProgressBar().setValue(i);

                  File subDir = subDirs[i];
                  File tempFile = File.createTempFile("wordpod", ".zip");
                  out = new ZipOutputStream(new FileOutputStream(tempFile));
                  Util.writeToZip(out, subDir);
                  out.close();
                  out = null;

                  // Cancellation is checked after the zip is written, so the current subdirectory
                  // keeps its files and is not added.
                  if(isCanceled()) { // delete newly created zip file
                     tempFile.delete();
                     break;
                  }

                  addBook(new Book(tempFile, subDir.getName()));
                  Util.rmDir(subDir);
               }
            }
            catch (IOException e) {
               WordPod.showError(e);
            }
            finally {
               try { if(out != null) out.close(); }
               catch(IOException e) { WordPod.showError(e); }
               return null;
            }
         }
      }.run();
   }

   // AbstractTableModel methods
   public int getRowCount() {
      return books.size();
   }

   public int getColumnCount() {
      return cols.length;
   }

   public String getColumnName(int col) {
      return cols[col];
   }

   /**
    * The title and author columns use Book's own types, so the table picks renderers and editors
    * by those classes; columns 4 and 5 both report Integer.
    */
   public Class getColumnClass(int col) {
      switch(col) {
         case 0: return Boolean.class;
         case 1: return Book.Title.class;
         case 2: return Book.Author.class;
         case 3: return String.class;
         default: return Integer.class;
      }
   }

   public Object getValueAt(int row, int col) {
      Book book = getBook(row);
      switch(col) {
         case 0: return book.isActive();
         case 1: return book.getTitle();
         case 2: return book.getAuthor();
         case 3: return book.getGenre();
         case 4: return book.getYear();
         case 5: return book.getNotes();
         default: return null;
      }
   }

   public boolean isCellEditable(int row, int col) {
      // Only the notes column is read-only.
      return(col != 5); // notes is not editable
   }

   public void setValueAt(Object value, int row, int col) {
      Book book = getBook(row);
      switch(col) {
         case 0: book.setActive((Boolean)value); break;
         case 1: book.setTitle((Book.Title)value); break;
         case 2: book.setAuthor((Book.Author)value); break;
         case 3: book.setGenre((String)value); break;
         case 4: book.setYear((Integer)value); break;
         case 5: book.setNotes((Integer)value); break;
      }
      // Fires the listener that re-sorts the rows. The edit may move this row, so the whole table
      // is reported changed, not one cell.
      fireTableDataChanged();
   }

   /**
    * Returns the index of the column with the given name, or -1 if none.
    */
   public int findColumn(String name) {
      // Names are compared exactly, so the blank first column is found only by " ".
      for(int i = 0; i < getColumnCount(); i++) {
         if(getColumnName(i).equals(name))
            return i;
      }
      return -1;
   }
}
