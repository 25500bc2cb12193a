import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.roydesign.ui.FolderDialog;

class WordPod
{
    /** The name of the pages directory, relative to either a book zip file or an iPod Notes directory.
    */
    public static final String pagesDir = "Pages";
    
    private static File ipod = null;
    private static Library library = null;
    private static MainFrame mainFrame = null;
    
    /** Gets the library.
     */
    public static Library getLibrary() { return library; }
    
    /** Gets the main frame.
     */
    public static MainFrame getMainFrame() { return mainFrame; }
    
    public static void main(String[] args)
    {
        library = new Library();
        
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { library.saveBooks(); }
        });
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
                catch (Exception e) {}
                
                mainFrame = new MainFrame();
                mainFrame.show();
                
                library.convertOldBooks(mainFrame);
            }
        });

        // Load the break iterator locales up front.
        BreakIterator.getAvailableLocales();
    }
    
    /** Displays an error message with the given string.
     */
    public static void showError(String message)
    {
        System.err.println(message);
        JOptionPane.showMessageDialog(mainFrame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /** Displays an error message with the given exception.
     */
    public static void showError(Exception e)
    {
        showError(e.toString());
        e.printStackTrace();
    }
    
    /** Displays an informational message.
     */
    public static void showMessage(String message)
    {
        JOptionPane.showMessageDialog(mainFrame, message, "Error", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /** Displays the about box.
     */
    public static void showAboutBox()
    {
        new AboutDialog(mainFrame).show();
    }
    
    /** Shows the help file.
     */
    public static void showHelp()
    {
        OS.getOS().openURL("http://manual.example/help/");
    }
    
    /** Exits the program.
     */
    public static void exit() { System.exit(0); }
    
    /** Prompts the user for a zip or text file, and adds it to the library.
     */
    public static void addBook()
    {
        FileDialog dialog = new FileDialog(mainFrame, "Add", FileDialog.LOAD);
        dialog.show();
        if (dialog.getFile() != null)
            addBook(new File(dialog.getDirectory(), dialog.getFile()));
    }
    
    /** Adds the given file, zip or text, to the library.
     */
    public static void addBook(File srcFile)
    {
        try
        {
            Book book;
            
            if (srcFile.getName().endsWith(".zip"))
            {
                book = importZipFile(srcFile);
                if (book == null)
                {
                    WordPod.showError(srcFile.getName() +
                                      " does not appear to be a valid WordPod book.");
                    return;
                }
            }
            else
            {
                AddPane addPane = new AddPane();
                if (!addPane.show(mainFrame, srcFile.getName()))
                    return;
                
                String splitOne = addPane.getSplitOne();
                String splitTwo = addPane.getSplitTwo();
                
                // Regular expressions work in two modes: one in which characters are used literally (e.g.,
                // if you search for ".", you want to find a period, not "any character"), and one in which
                // they're not.  By default, they're not, but we want the user to perceive them as literal,
                // for the sake of consistency and simplicity.  So, if the "Use regex" checkbox is unchecked,
                // quote every character in the string, so that everything is literal.
                if (!addPane.getUseRegex())
                {
                    splitOne = quoteRegex(splitOne);
                    splitTwo = quoteRegex(splitTwo);
                }
                
                book = (Book) new BookImporter(
                    mainFrame, srcFile, addPane.getLanguage(), addPane.getEncoding(), makeRegex(splitOne),
                    makeRegex(splitTwo), addPane.getWordWrap()).run();
                if (book == null) return;
            }
            
            library.addBook(book);
            Book[] books = { book };
            getBookInfo(books);
        }
        catch (IOException e) { showError(e); }
        catch (PatternSyntaxException e) { showError("Regex syntax error: " + e.getMessage()); }
        catch (StringIndexOutOfBoundsException e) { showError("Regex syntax error"); }
    }
    
    /** Replaces each character in the given regular expression with a sequence that matches the character
     * literally, and not in a special way.
     */
    private static String quoteRegex(String s)
    {
        return Pattern.compile("\\p{Punct}").matcher(s).replaceAll("\\\\$0");
    }
    
    /** Compiles a string to a regular expression.
     */
    private static Pattern makeRegex(String s)
    {
        Pattern p = Pattern.compile(s, Pattern.CANON_EQ);
        
        // A pattern that matches the empty string is replaced by one that never matches.
        if (p.matcher("").matches())
            p = Pattern.compile("$.");
        return p;
    }
    
    /** Imports the given zip file, or returns null.
     */
    private static Book importZipFile(File file) throws IOException
    {
        boolean oldBook = false;
        ZipFile zipFile = new ZipFile(file);
            
        // The book is valid if there's a well-formed file at Pages/1 or /1, or if there's
        // a well-formed file at [any directory]/1.
        ZipEntry pageOneEntry = zipFile.getEntry("/Pages/1");
        if (pageOneEntry == null)
            pageOneEntry = zipFile.getEntry("/1");

        if (pageOneEntry == null)
        {
            oldBook = true;
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = e.nextElement();
                if (entry.getName().endsWith("/1"))
                {
                    pageOneEntry = entry;
                    break;
                }
            }
        }
            
        // If there's no /1, don't import the file.
        if (pageOneEntry == null || !isPageOneStream(zipFile.getInputStream(pageOneEntry)))
        {
            zipFile.close();
            return null;
        }
            
        Book book;
        if (oldBook)
        {
            // If the book is a legacy book, convert it to a new single-file book.
            ZipOutputStream out = null;
            InputStream in = null;
            try
            {
                File tempFile = File.createTempFile("wordpod", ".zip");
                out = new ZipOutputStream(new FileOutputStream(tempFile));
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                while (e.hasMoreElements())
                {
                    ZipEntry entry = e.nextElement();
                    // An entry at the root lies outside the book's folder, and has no first path
                    // segment to trim, so it is left out.
                    if (entry.getName().indexOf('/', 1) < 0) continue;
                    in = zipFile.getInputStream(entry);
                    String newPath = entry.getName();
                    
                    // Trim off the first path segment.
                    newPath = newPath.substring(newPath.indexOf('/', 1));
                    
                    out.putNextEntry(new ZipEntry(newPath));
                    Util.linkStreams(in, out);
                    in.close();
                    in = null;
                }
                out.close();
                out = null;
                zipFile.close();
                zipFile = null;
                book = new Book(tempFile, Util.baseName(file));
            }
            catch (IOException e)
            {
                if (out != null) out.close();
                if (in != null) in.close();
                if (zipFile != null) zipFile.close();
                
                throw e;
            }
        }
        else
        {
            zipFile.close();
            book = new Book(file.getPath());
        }
        return book;
    }
    
    /** Shows the Book Info dialog for the given books.
     */
    public static void getBookInfo(int[] bookRows)
    {
        if (bookRows.length == 0) return;  // guard against empty selection
        
        Book[] books = getBooks(bookRows);
        getBookInfo(books);
    }
    
    /** Shows the Book Info dialog for the given books.
     */
    private static void getBookInfo(Book[] books)
    {
        Book firstBook = books[0];
        
        InfoPane infoPane = new InfoPane();
        String title = firstBook.getTitle().toString();
        String author = firstBook.getAuthor().toString();
        String genre = firstBook.getGenre();
        Integer year = firstBook.getYear();
         
        String dialogTitle = title;
        boolean single = books.length == 1;
        infoPane.setTitleEnabled(single);
        if (!single)
        {
            title = "";
            dialogTitle = "Multiple Items";

            // If the books have different values for author, genre, or year,
            // use "" (or no year) instead.
            for (Book book: books)
            {
                if (!book.getAuthor().toString().equals(author)) author = "";
                if (!book.getGenre().equals(genre)) genre = "";
                if (book.getYear() == null || !book.getYear().equals(year)) year = null;
            }
        }
        infoPane.setTitle(title);
        infoPane.setAuthor(author);
        infoPane.setGenre(genre);
        infoPane.setYear(year);
        
        if (!infoPane.show(mainFrame, dialogTitle)) return;
        String newTitle = infoPane.getTitle();
        String newAuthor = infoPane.getAuthor();
        String newGenre = infoPane.getGenre();
        Integer newYear = infoPane.getYear();
        
        boolean changeTitle = !title.equals(newTitle);
        boolean changeAuthor = !author.equals(newAuthor);
        boolean changeGenre = !genre.equals(newGenre);
        boolean changeYear =
            year == null ? newYear != null
            : !year.equals(newYear);
            
        for (Book book: books)
        {
            if (changeTitle) book.setTitle(new Book.Title(newTitle));
            if (changeAuthor) book.setAuthor(new Book.Author(newAuthor));
            if (changeGenre) book.setGenre(newGenre);
            if (changeYear) book.setYear(newYear);
        }
        
        if (changeTitle || changeAuthor || changeGenre || changeYear)
        {
            library.fireTableDataChanged();
            mainFrame.selectBooks(books);
        }
    }
    
    /** Shows a view dialog for the given book.
     */
    public static void viewBooks(int[] bookRows)
    {
        new ViewDialog(mainFrame, getBooks(bookRows)[0]);
    }
    
    /** Deletes the given books from the library.
     */
    public static void deleteBooks(int[] bookRows)
    {
        String books;
        if (bookRows.length == 1)
            books = library.getBook(bookRows[0]).getTitle().toString();
        else
            books = bookRows.length + " books";
            
        if (JOptionPane.showConfirmDialog(
            mainFrame, "Are you sure you want to delete " + books + "?",
            "Delete", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        
        Arrays.sort(bookRows);
        for (int i = 0; i < bookRows.length; i++)
            library.deleteBook(bookRows[i] - i);
    }
    
    /** Exports the given books from the library.
     */
    public static void exportBooks(int[] bookRows)
    {
        Book[] books = getBooks(bookRows);
        if (books.length == 1)
            exportBook(books[0]);
        else
            exportBooks(books);
    }
    
    /** Exports the given books from the library, prompting the user for a directory to receive them.
     */
    private static void exportBooks(Book[] books)
    {
        FolderDialog chooser = new FolderDialog(mainFrame);
        chooser.show();
        String exportDir = chooser.getDirectory();
        if (exportDir == null) return;
        
        try
        {
            for (Book book: books)
            {
                File srcFile = book.getFile();
                File dstFile = new File(exportDir, srcFile.getName());
                
                if (dstFile.exists())
                {
                    int choice = JOptionPane.showConfirmDialog(
                        mainFrame, dstFile.getName() + " already exists. Overwrite it?", "Overwrite",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                    if (choice == JOptionPane.NO_OPTION) continue;
                    if (choice == JOptionPane.CANCEL_OPTION) return;
                }
                
                Util.copyFile(srcFile, dstFile);
            }
        }
        catch (IOException e) { showError(e); }
    }
    
    /** Prompts the user for a location to save the given book, and saves it there.
     */
    private static void exportBook(Book book)
    {
        File srcFile = book.getFile();
        FileDialog dialog = new FileDialog(mainFrame, "Export", FileDialog.SAVE);
        dialog.setFile(srcFile.getName());
        dialog.show();
        if (dialog.getFile() == null) return;
        File dstFile = new File(dialog.getDirectory(), dialog.getFile());
        try { Util.copyFile(srcFile, dstFile); }
        catch (IOException e) { showError(e); }
    }
    
    /** Synchronizes the active books and their deletions to the iPod.
     */
    public static void syncBooks()
    {
        if (ipod == null || !OS.getOS().isIpodRoot(ipod))
        {
            ipod = OS.getOS().getIpodRoot();
            if (ipod == null) return;
        }
        
        int otherNotes = 0;             // the number of notes not in book directories
        Collection<File> dirs = new ArrayList<File>();   // the book directories on the iPod
        for (File file: getNotesDir().listFiles())
        {
            if (file.isHidden()) continue;
            if (file.isDirectory())
            {
                if (isBookDir(file))
                    dirs.add(file);
                else
                    otherNotes += Util.countFiles(file);
            }
            else
                otherNotes++;
        }
            
        Collection<Book> books = library.getActiveBooks();
        int activeNotes = 0;
        for (Book book: books)
            activeNotes += book.getNotes().intValue();
        
        if (activeNotes + otherNotes > 1000)
        {
            String message;
            if (otherNotes >= 1000)
                // There are 1,000 or more unowned files.
                message = "Your iPod's Notes folder is already full; " +
                    "delete some files from it and try again.";
            else
            {
                if (otherNotes == 0)
                    // No unowned files; all the notes are active.
                    message = "Your iPod's Notes folder can hold at most 1000 notes; " +
                        "deactivate some books and try again.";
                else
                    // Some unowned files, but still more than 1,000 notes.
                    message = "Your iPod's Notes folder only has room for " + (1000 - otherNotes) + " notes." +
                        " Deactivate some books, or delete other notes from your iPod, and try again.";
            }
            WordPod.showMessage(message);
        }
        else
            doSync(books, dirs);
    }
    
    /** Copies all changed active book items to the iPod, and removes all other book directories.
     * All the book directories are deleted first, then the book items are transferred.
     */
    private static void doSync(final Collection<Book> books, final Collection<File> dirs)
    {
        // A book whose title matches an existing book directory and whose number of notes equals
        // the number of files in that directory is considered unchanged and is skipped, along
        // with its directory.
        for (Iterator<Book> i = books.iterator(); i.hasNext(); )
        {
            Book book = i.next();
            for (Iterator<File> j = dirs.iterator(); j.hasNext(); )
            {
                File dir = j.next();
                if (dir.getName().equals(book.getTitle().toString()))
                {
                    if (Util.countFiles(dir) == book.getNotes().intValue())
                    {
                        i.remove();
                        j.remove();
                    }
                    break;
                }
            }
        }
        
        int max = dirs.size();
        for (Book book: books)
            max += book.getNotes().intValue();
        if (max == 0) return;
        
        // Now actually sync the books.
        new ProgressWorker(mainFrame, "Synchronizing...", 0, max)
        {
            public Object construct()
            {
                ZipInputStream in = null;
                try
                {
                    int i = 0;
                    
                    // For each book directory, delete it.
                    for (File dir: dirs)
                    {
                        getProgressBar().setValue(i++);
                        if (isCanceled()) return null;
                        Util.rmDir(dir);
                    }
                    
                    // For each active book item, copy each of its notes to the iPod.
                    for (Book book: books)
                    {
                        File dstDir = new File(getNotesDir(), book.getTitle().toString());
                        dstDir.mkdir();
      
                        in = new ZipInputStream(new FileInputStream(book.getFile()));
                        while (true)
                        {
                            getProgressBar().setValue(i++);
                            if (isCanceled()) return null;
                            if (!Util.extractZipEntry(in, dstDir))
                                break;
                        }
                        in.close();
                        in = null;
                    }
                }
                catch (IOException e) { showError(e); }
                finally
                {
                    try
                    {
                        if (in != null) in.close();
                    }
                    catch (IOException e) { showError(e); }
                }
                return null;
            }
        }.run();
    }
    
    /** Returns whether the given directory looks like a book directory.
     */
    private static boolean isBookDir(File dir)
    {
        File pageOne = getPageOne(dir);
        if (pageOne == null) return false;
        
        FileInputStream in = null;
        boolean isBook = false;
        try
        {
            in = new FileInputStream(pageOne);
            isBook = isPageOneStream(in);
        }
        catch (IOException e) { showError(e); }
        finally
        {
            try
            {
                if (in != null) in.close();
            }
            catch (IOException e) { showError(e); }
        }

        return isBook;
    }
                
    /** Gets the directory in the iPod root where notes are stored.
     */
    private static File getNotesDir() { return new File(ipod, "Notes"); }

    /** Gets the page 1 file corresponding to a given directory, or null if it's not a book directory.
     * The file itself is not checked to see if it's valid.
     */
    private static File getPageOne(File dir)
    {
        File pageOne = new File(dir, "1");
        if (pageOne.exists()) return pageOne;
        pageOne = new File(dir, pagesDir + File.separator + "1");
        if (pageOne.exists()) return pageOne;
        return null;
    }
    
    /** Returns whether the given file input stream points to a text stream that reads like valid page 1 of a book.
     */
    public static boolean isPageOneStream(InputStream is) throws IOException
    {
        BufferedReader in = null;
        try
        {
            in = Util.makeReader(is);
            String line = in.readLine();
            in.close();
            in = null;
            if (line == null) return false;
            
            if (line.startsWith("\uFEFF"))
                line = line.substring(1);
            return line.startsWith("<title>");
        }
        catch (IOException e)
        {
            if (in != null) in.close();
            throw e;
        }
    }
    
    /** Gets the books at the given rows.
     */
    private static Book[] getBooks(int[] rows)
    {
        Book[] books = new Book[rows.length];
        for (int i = 0; i < rows.length; i++)
            books[i] = library.getBook(rows[i]);
        return books;
    }
}
