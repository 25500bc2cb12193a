/*
 * Imports text files through Ui.addText and Ui.importText and checks the zip each one makes: how
 * big its pages may get, where chapter headings and page breaks cut the text, how word wrap
 * rebuilds paragraphs, and which inputs give an error dialog instead of a book. Each test reads
 * the result back from the book's zip, either by entry name or by walking its entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/** How an imported text file is cut into chapters and pages, and the import's errors. */
public class BookImporterTest extends Ui {

    @Test
    public void pagesHoldAtMost4030BytesOfUtf8() throws Exception {
        // The text is 10000 characters but 18000 bytes in UTF-8, since each é takes two bytes; at
        // 4030 bytes a page that is about 4.5 pages of text, so five entries are expected below.
        File file = Ui.write(new File(files, "Accents.txt"), "éééé ".repeat(2000));
        Book book = Ui.addText(file, "", "", false, true);
        try (ZipFile zip = book.getZipFile()) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // The page's title and two links come on top of its text.
                assertTrue(e.nextElement().getSize() <= 4030 + 100);
            }
            assertEquals(5, zip.size());
        }
    }

    @Test
    public void headingsStartChaptersAndBreaksStartPages() throws Exception {
        File file = Ui.write(new File(files, "Parts.txt"),
            "Intro\nPart 1. Begin\naaa\n***\nbbb\nPart 12 is no heading\nPart 1. Again\nccc\n");
        // "Part 1." must begin a line as written: "Part 12 is no heading" has a 2 where the dot
        // is, so that line stays inside page 3.
        Book book = Ui.addText(file, "Part 1.", "***", false, false);
        // Five notes: the four pages that the two headings and the one break cut the text into,
        // plus the chapter index.
        assertEquals(5, book.getNotes().intValue());
        assertTrue(Ui.entry(book, "/Pages/1").contains("Intro\n"));
        assertTrue(Ui.entry(book, "/Pages/2").contains("Part 1. Begin\naaa\n"));
        assertFalse(Ui.entry(book, "/Pages/2").contains("bbb"));
        assertTrue(Ui.entry(book, "/Pages/3").contains("***\nbbb\nPart 12 is no heading\n"));
        assertTrue(Ui.entry(book, "/Pages/4").contains("Part 1. Again\nccc\n"));
        assertEquals("\uFEFF<title>\u007FChapters</title>\n<a href=\"Pages/2\">Part 1. Begin</a>\n"
            + "<a href=\"Pages/4\">Part 1. Again</a>\n", Ui.entry(book, "/1.linx"));
    }

    @Test
    public void wordWrapJoinsLinesIntoIndentedParagraphs() throws Exception {
        String text = "a\nb\n\n\nc\n";
        Book wrapped = Ui.addText(Ui.write(new File(files, "Wrapped.txt"), text), "", "", false, true);
        // Wrapped, lines a and b join with a space, and the run of blank lines ends the paragraph.
        // Each paragraph starts with three spaces, and the last newline is dropped.
        assertTrue(Ui.entry(wrapped, "/1").endsWith("</title>   a b\n   c"));
        Book raw = Ui.addText(Ui.write(new File(files, "Raw.txt"), text), "", "", false, false);
        assertTrue(Ui.entry(raw, "/1").endsWith("</title>a\nb\n\n\nc\n"));
    }

    @Test
    public void aTooBigFileOrABadRegexGivesAnError() throws Exception {
        // 2100000 lines of "x\n" make 4200000 bytes.
        File big = Ui.write(new File(files, "Big.txt"), "x\n".repeat(2100000));
        FutureTask<Void> add = Ui.importText(big, "", "", false, false);
        assertTrue(Ui.answer("Error", 0).endsWith("Big.txt is too big to fit in the iPod notes folder."
            + " Split the file into smaller pieces, and try again."));
        Ui.done(add);

        add = Ui.importText(Ui.write(new File(files, "Bad.txt"), "text"), "(", "", true, true);
        assertTrue(Ui.answer("Error", 0).startsWith("Regex syntax error: Unclosed group"));
        Ui.done(add);
        // Neither import added a book.
        assertEquals(0, Ui.library().getRowCount());
    }
}
