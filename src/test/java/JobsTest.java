/*
 * Drives the main window's buttons, table, context menu and dialogs, and calls WordPod.addBook
 * directly, on books made from text files or zips. It then checks each book's fields and zip
 * entries, the table's rows and selection, the status line and files on disk. Work started from a
 * button or through Ui.later comes back as a FutureTask. The test answers the dialogs it opens, by
 * their titles, and only then passes the task to Ui.done. GUI reads and changes go through Ui.run
 * and Ui.onEdt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/** Jobs 3 to 13, each through the main window's actions or the WordPod calls they make. */
public class JobsTest extends Ui {

    /** A book of chapters that start on pages 2, 4 and 6 of 7. */
    static Book novel(String title) throws Exception {
        // With the heading "Chapter" and word wrap on, the lead-in fills page 1 and each chapter
        // of 6000 words takes two pages. That gives the seven pages and the chapter starts that
        // the view tests count on.
        String text = "Lead-in\n";
        for (int chapter = 1; chapter <= 3; chapter++)
            text += "Chapter " + chapter + "\n" + Ui.words(6000) + "\n";
        return Ui.addText(Ui.write(new File(files, title + ".txt"), text), "Chapter", "", false, true);
    }

    @Test
    public void addTextFileWithTheDefaultOptions() throws Exception {
        File file = Ui.write(new File(files, "Story.txt"), "Title page\nChapter 1\nOne.\nChapter 2\nTwo.\n");
        // WordPod.addBook is called through Ui.later, which hands back a FutureTask, so the test
        // stays free to answer the options dialog, titled with the file name, and then the book's
        // info dialog.
        FutureTask<Void> add = Ui.later(() -> WordPod.addBook(file));
        Ui.answer("Story.txt", JOptionPane.OK_OPTION);
        // The null title field leaves the title as the file's base name, which Ui.book("Story")
        // then finds.
        Ui.fill("Story", null, "A. Writer");
        Ui.done(add);

        Book book = Ui.book("Story");
        assertEquals("A. Writer", book.getAuthor().toString());
        // Four notes: the title page, one page per chapter and the chapter index. With the default
        // options each "Chapter" line starts a page.
        assertEquals(4, book.getNotes().intValue());
        assertTrue(Ui.entry(book, "/Pages/2").contains("Chapter 1"));
        assertTrue(Ui.entry(book, "/1.linx").contains("<a href=\"Pages/3\">Chapter 2</a>"));
        // Only the new book is in the table.
        assertEquals(List.of(book), Ui.shown());
    }

    @Test
    public void addBookZip() throws Exception {
        Book book = Ui.addZip(bookZip("Zipped", 1));
        // bookZip("Zipped", 1) makes a book of one note, whose single page /1 ends with the title.
        assertEquals(1, book.getNotes().intValue());
        assertTrue(Ui.entry(book, "/1").endsWith("Zipped"));
        // The zip the book was added from is still in the test files folder afterwards.
        assertTrue(new File(files, "Zipped.zip").exists());
    }

    @Test
    public void getInfoOfSeveralBooksEditsTheirSharedFields() throws Exception {
        Book one = Ui.addZip(bookZip("One", 1));
        Book two = Ui.addZip(bookZip("Two", 1));
        Ui.select(one, two);
        FutureTask<Void> info = Ui.click("Get Info");
        // The dialog for several books is titled "Multiple Items". The null title field keeps each
        // book's own title, while the author, genre and year go to both books.
        Ui.fill("Multiple Items", null, "Ann Lee", "Poetry", "1901");
        Ui.done(info);
        for (Book book : new Book[] { one, two }) {
            assertEquals("Ann Lee", book.getAuthor().toString());
            assertEquals("Poetry", book.getGenre());
            assertEquals(1901, book.getYear().intValue());
        }
        // Editing through the dialog keeps both rows selected.
        assertArrayEquals(new int[] { 0, 1 }, Ui.table().getSelectedRows());
    }

    @Test
    public void editInTheTable() throws Exception {
        Ui.addZip(bookZip("Draft", 1));
        JTable table = Ui.table();
        // Column 1 holds the title and column 4 the year. Giving a new title also renames the
        // book's zip in Ui.appDir, as checked below.
        edit(table, 1, "Final");
        edit(table, 4, "1999");
        Ui.run(() -> {
            // Column 0 is the active check box: one click on its editor marks the book active.
            table.editCellAt(0, 0);
            ((JCheckBox) table.getEditorComponent()).doClick();
        });
        Book book = Ui.book("Final");
        assertEquals(1999, book.getYear().intValue());
        assertTrue(book.isActive());
        assertTrue(new File(Ui.appDir, "Final.zip").exists());
    }

    /** Edits a cell of the first row as a double click does. */
    static void edit(JTable table, int column, String text) throws Exception {
        Ui.run(() -> {
            table.editCellAt(0, column);
            ((JTextField) table.getEditorComponent()).setText(text);
            // stopCellEditing hands the typed text to the table model; without it the text would
            // stay in the editor and the book would keep its old value.
            table.getCellEditor().stopCellEditing();
        });
    }

    @Test
    public void checkSelectionFromTheContextMenu() throws Exception {
        Book one = Ui.addZip(bookZip("First", 1));
        Book two = Ui.addZip(bookZip("Second", 1));
        Ui.select(one, two);
        JTable table = Ui.table();
        // A right-button press on row 0 with the popup flag set opens the context menu but keeps
        // both rows selected, so Check Selection acts on both books.
        Ui.run(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
            MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        Ui.done(Ui.click("Check Selection"));
        assertTrue(one.isActive() && two.isActive());
        // Each book has one note, so 1 + 1 gives "2 notes".
        assertEquals("2 books active, 2 notes", Ui.status());
        assertArrayEquals(new int[] { 0, 1 }, table.getSelectedRows());
    }

    @Test
    public void viewShowsChosenPagesAndHighlightsTheirChapter() throws Exception {
        Book book = novel("Novel");
        Ui.select(book);
        FutureTask<Void> view = Ui.click("View");
        Dialog dialog = Ui.dialog("Novel");
        // The first list holds the chapters and the second the pages.
        JList<?>[] lists = Ui.onEdt(() -> Ui.find(dialog, JList.class).toArray(new JList<?>[0]));
        JList<?> chapters = lists[0], pages = lists[1];
        JEditorPane editor = Ui.find(dialog, JEditorPane.class).get(0);
        assertEquals(3, chapters.getModel().getSize());
        assertEquals(7, pages.getModel().getSize());

        // Index 2 is page 3, which lies inside chapter 1 (pages 2 and 3), so chapter index 0 is
        // highlighted.
        Ui.run(() -> pages.setSelectedIndex(2));
        assertEquals(2, (int) Ui.onEdt(pages::getSelectedIndex));
        assertEquals(0, (int) Ui.onEdt(chapters::getSelectedIndex));
        // Index 6 is page 7, in chapter 3, which starts on page 6, so chapter index 2 is
        // highlighted.
        Ui.run(() -> pages.setSelectedIndex(6));
        assertEquals(6, (int) Ui.onEdt(pages::getSelectedIndex));
        assertEquals(2, (int) Ui.onEdt(chapters::getSelectedIndex));
        // Choosing chapter 2 jumps to its first page, page 4 at index 3, and shows that page's
        // text.
        Ui.run(() -> chapters.setSelectedIndex(1));
        assertEquals(3, (int) Ui.onEdt(pages::getSelectedIndex));
        assertTrue(Ui.onEdt(editor::getText).contains("Chapter 2"));
        // A link whose description is "5" leads to page 5 at index 4, so link targets are page
        // numbers counted from 1.
        Ui.run(() -> editor.fireHyperlinkUpdate(
            new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, null, "5")));
        assertEquals(4, (int) Ui.onEdt(pages::getSelectedIndex));

        Ui.run(dialog::dispose);
        Ui.done(view);
    }

    @Test
    public void viewABookWithNoChapterIndex() throws Exception {
        // The zip holds two pages and no 1.linx. The chapter list below is therefore empty, while
        // the first page is still shown.
        Book book = Ui.addZip(Ui.zip(new File(files, "Loose.zip"), "/Pages/1", "\uFEFF<title>001</title>\nFirst",
            "/Pages/2", "\uFEFF<title>002</title>\nSecond"));
        Ui.select(book);
        FutureTask<Void> view = Ui.click("View");
        Dialog dialog = Ui.dialog("Loose");
        List<JList> lists = Ui.onEdt(() -> Ui.find(dialog, JList.class));
        assertEquals(0, lists.get(0).getModel().getSize());
        assertEquals(2, lists.get(1).getModel().getSize());
        assertTrue(Ui.onEdt(Ui.find(dialog, JEditorPane.class).get(0)::getText).contains("First"));
        Ui.run(dialog::dispose);
        Ui.done(view);
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        Book book = Ui.addZip(bookZip("Doomed", 1));
        Ui.select(book);
        FutureTask<Void> delete = Ui.click("Delete");
        // The confirmation names the book. Answering yes removes the book from the library and its
        // zip from disk.
        assertEquals("Are you sure you want to delete Doomed?", Ui.answer("Delete", JOptionPane.YES_OPTION));
        Ui.done(delete);
        assertEquals(0, Ui.library().getRowCount());
        assertFalse(book.getFile().exists());
    }

    @Test
    public void exportSeveralBooksToAFolderAskingToOverwrite() throws Exception {
        Book one = Ui.addZip(bookZip("Alpha", 1));
        Book two = Ui.addZip(bookZip("Beta", 1));
        File folder = Ui.tempDir();
        // Only Alpha.zip is already in the folder, so a single overwrite question comes up, and
        // answering yes replaces the old file.
        Ui.write(new File(folder, "Alpha.zip"), "older");
        Ui.select(one, two);
        FutureTask<Void> export = Ui.click("Export");
        Ui.chooseFolder(folder);
        assertEquals("Alpha.zip already exists. Overwrite it?", Ui.answer("Overwrite", JOptionPane.YES_OPTION));
        Ui.done(export);
        // Each exported file must equal the book's zip byte for byte.
        for (Book book : new Book[] { one, two })
            assertArrayEquals(Files.readAllBytes(book.getFile().toPath()),
                Files.readAllBytes(new File(folder, book.getFile().getName()).toPath()));
    }

    @Test
    public void exportOneBookThroughTheSaveDialog() throws Exception {
        Book book = Ui.addZip(bookZip("Solo", 1));
        Ui.select(book);
        File copy = new File(Ui.tempDir(), "Copy.zip");
        FutureTask<Void> export = Ui.click("Export");
        // With one book selected, Export asks for a file instead of a folder, so the copy can take
        // a new name such as Copy.zip.
        Ui.chooseFile("Export", copy);
        Ui.done(export);
        assertArrayEquals(Files.readAllBytes(book.getFile().toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void synchronizeCopiesActiveBooksAndRemovesOthers() throws Exception {
        File ipod = Ui.ipod();
        File notes = new File(ipod, "Notes");
        // The iPod's Notes folder starts with a folder shaped like a book, Old Book, and a plain
        // note of the user's, Mine.
        Ui.write(new File(notes, "Old Book/1"), "\uFEFF<title>001</title>\nold");
        Ui.write(new File(notes, "Mine/1"), "my own note");
        Ui.volumes(ipod);
        Book book = novel("Synced");
        Ui.run(() -> book.setActive(true));
        Ui.done(Ui.click("Sync"));
        // Eight files: the seven pages and the chapter index.
        assertEquals(8, Util.countFiles(new File(notes, "Synced")));
        assertTrue(new File(notes, "Synced/1.linx").exists());
        assertEquals(Ui.entry(book, "/Pages/7"), Files.readString(new File(notes, "Synced/Pages/7").toPath()));
        // Sync removes Old Book, which no active book has, but leaves Mine alone.
        assertFalse(new File(notes, "Old Book").exists());
        assertTrue(new File(notes, "Mine/1").exists());
    }

    @Test
    public void selectAllAndNoneEnableTheActions() throws Exception {
        Ui.addZip(bookZip("Left", 1));
        Ui.addZip(bookZip("Right", 1));
        Ui.done(Ui.click("Select All"));
        assertArrayEquals(new int[] { 0, 1 }, Ui.table().getSelectedRows());
        assertTrue(Ui.button("Get Info").isEnabled() && Ui.button("Export").isEnabled());
        // View stays off while two rows are selected.
        assertFalse(Ui.button("View").isEnabled());
        Ui.done(Ui.click("Select None"));
        assertEquals(0, Ui.table().getSelectedRowCount());
        assertFalse(Ui.button("Get Info").isEnabled() || Ui.button("Delete").isEnabled());
    }

    @Test
    public void sortByAColumnAndActOnTheRowsShown() throws Exception {
        Book b = Ui.addZip(bookZip("B", 1));
        Book c = Ui.addZip(bookZip("C", 1));
        Book a = Ui.addZip(bookZip("A", 1));
        // By author the books sort Xu, Young, Zed, which gives the library order A, C, B. The
        // title order A, B, C checked below can therefore only come from the header click.
        Ui.run(() -> {
            b.setAuthor(new Book.Author("Zed"));
            c.setAuthor(new Book.Author("Young"));
            a.setAuthor(new Book.Author("Xu"));
            Ui.library().fireTableDataChanged();
        });
        // Column 1 is the title column; a second click on the same header reverses the order.
        clickHeader(1);
        assertEquals(List.of(a, b, c), Ui.shown());
        clickHeader(1);
        assertEquals(List.of(c, b, a), Ui.shown());

        // View row 0 now shows C, while library row 0 is A (author Xu). A's untouched genre below
        // shows that the view row was mapped to the right book.
        Ui.run(() -> Ui.table().setRowSelectionInterval(0, 0));
        FutureTask<Void> info = Ui.click("Get Info");
        // Only the genre field gets a value.
        Ui.fill("C", null, null, "Drama");
        Ui.done(info);
        assertEquals("Drama", c.getGenre());
        assertEquals("", a.getGenre());
        // The new book takes its place under the reversed title sort still in force, so D comes
        // first.
        Book d = Ui.addZip(bookZip("D", 1));
        assertEquals(List.of(d, c, b, a), Ui.shown());
    }

    /**
     * Clicks a header cell as a mouse does, so the sorter's own mouse listener does the sorting.
     */
    static void clickHeader(int column) throws Exception {
        JTableHeader header = Ui.table().getTableHeader();
        Ui.run(() -> {
            // The click lands 5 pixels inside the header cell of the given view column.
            Rectangle rect = header.getHeaderRect(column);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                rect.x + 5, rect.y + 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    public void aZipThatIsNoBookIsRefused() throws Exception {
        // A zip holding only a plain note is refused with an error, and no book is added.
        File zip = Ui.zip(new File(files, "Notes.zip"), "/1", "a note of mine");
        FutureTask<Void> add = Ui.later(() -> WordPod.addBook(zip));
        assertEquals("Notes.zip does not appear to be a valid WordPod book.", Ui.answer("Error", 0));
        Ui.done(add);
        assertNull(Ui.book("Notes"));
    }

    @Test
    public void anOldBookZipIsConverted() throws Exception {
        // These entries sit under a title folder, and the chapter list is an entry named Legacy/1.
        // Once added, the book still has its page at /Pages/1.
        File zip = Ui.zip(new File(files, "Legacy.zip"), "Legacy/Pages/1", "\uFEFF<title>001</title>\nOld text",
            "Legacy/1", "\uFEFF<title>Chapters</title>\n");
        Book book = Ui.addZip(zip);
        assertTrue(Ui.entry(book, "/Pages/1").endsWith("Old text"));
        // Two notes: the page and the chapter list.
        assertEquals(2, book.getNotes().intValue());
    }
}
