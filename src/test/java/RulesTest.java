/*
 * Checks the rules the library keeps: the order of its rows when no header has been clicked, that
 * titles stay unique and non-empty, and that saving and loading keep every book's fields. Books
 * come from zips made by Ui.bookZip, and their fields are set afterwards inside Ui.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

import org.junit.Test;

/** The rules that the library's jobs rest on: book order, titles, save and load. */
public class RulesTest extends Ui {

    static Book book(String title, String author, Integer year) throws Exception {
        Book book = Ui.addZip(Ui.bookZip(title, 1));
        Ui.run(() -> {
            book.setAuthor(new Book.Author(author));
            book.setYear(year);
            // The fields are set behind the table model's back, so it is told that its data
            // changed before the order is read.
            Ui.library().fireTableDataChanged();
        });
        return book;
    }

    @Test
    public void booksSortByAuthorSurnameThenYearWithNoneFirstThenTitleWithoutThe() throws Exception {
        // Adams comes first by surname. Among the Lees, Bo Lee follows every Ann Lee even with no
        // year, so the rest of the name counts before the year. Early, with no year, leads the Ann
        // Lees, and "The Apple" sorts as Apple, ahead of Banana.
        Book bo = book("Middle", "Bo Lee", null);
        Book banana = book("Banana", "Ann Lee", 1990);
        Book apple = book("The Apple", "Ann Lee", 1990);
        Book early = book("Early", "Ann Lee", null);
        Book adams = book("Last", "Cy Adams", 2001);
        // No header is clicked here, so the table shows the library's own order.
        assertEquals(List.of(adams, early, apple, banana, bo), Ui.shown());
    }

    @Test
    public void aTakenTitleGetsACounterAndCannotBeGivenAgain() throws Exception {
        Book twin = Ui.addZip(Ui.bookZip("Twin", 1));
        FutureTask<Void> add = Ui.later(() -> WordPod.addBook(new File(files, "Twin.zip")));
        // Adding the same zip again offers the free title Twin-1, and the book's zip is stored
        // under that name.
        Ui.answer("Twin-1", JOptionPane.OK_OPTION);
        Ui.done(add);
        Book copy = Ui.book("Twin-1");
        assertTrue(new File(Ui.appDir, "Twin-1.zip").exists());

        for (String[] title : new String[][] { { "Twin", "A book with that title already exists." },
                                                { "", "A book must have a title." } }) {
            Ui.select(copy);
            FutureTask<Void> info = Ui.click("Get Info");
            // A taken title and an empty one are both refused with an error, and the book keeps
            // Twin-1.
            Ui.fill("Twin-1", title[0]);
            assertEquals(title[1], Ui.answer("Error", 0));
            Ui.done(info);
            assertEquals("Twin-1", copy.getTitle().toString());
        }
        assertEquals("Twin", twin.getTitle().toString());
    }

    @Test
    public void theLibrarySavesAndLoadsEveryBookWithItsFields() throws Exception {
        Book poems = book("Poems", "Ann Lee", 1920);
        book("Essays", "Bo Moe", null);
        Ui.run(() -> {
            poems.setGenre("Verse");
            poems.setActive(true);
            Ui.library().saveBooks();
        });
        // A new Library reads back what saveBooks wrote. Poems is row 0 because Lee sorts before
        // Moe.
        Library loaded = new Library();
        assertEquals(2, loaded.getRowCount());
        Book first = loaded.getBook(0);
        assertEquals("Poems", first.getTitle().toString());
        assertEquals("Ann Lee", first.getAuthor().toString());
        assertEquals("Verse", first.getGenre());
        assertEquals(1920, first.getYear().intValue());
        assertTrue(first.isActive());
        assertEquals("Essays", loaded.getBook(1).getTitle().toString());
        // A book with no year loads with a null year, not zero.
        assertEquals(null, loaded.getBook(1).getYear());
    }
}
