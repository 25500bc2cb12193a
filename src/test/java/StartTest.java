/*
 * Starts the program once for the whole class, in a temporary home whose app data folder holds a
 * book in the old folder form. It then checks the main window, that book's conversion, the About
 * dialog and the Help command. Exit is tested apart: main runs the program in a child JVM and
 * quits it, and the test then loads the library saved in that home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 14, 15 and 16: start, convert old books, About, Help, exit and save. */
public class StartTest {

    /** Makes an old book: a folder of pages in the app data folder. */
    static void oldBook(File appDir, String title) throws Exception {
        // The page starts with the mark and title line that book pages use, and 1.linx lists its
        // one chapter.
        Ui.write(new File(appDir, title + "/Pages/1"), "\uFEFF<title>001</title>\nOnce upon a time.\n");
        Ui.write(new File(appDir, title + "/1.linx"), "\uFEFF<title>Chapters</title>\n<a href=\"Pages/1\">Start</a>\n");
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = Ui.tempDir();
        oldBook(Ui.appDir(home), "Old Tales");
        // The test then waits until the library shows one row, the converted book, before any test
        // looks at it.
        Ui.start(home);
        Ui.waitFor("the old book's conversion", () -> Ui.library().getRowCount() == 1);
    }

    @Test
    public void startShowsTheMainWindow() throws Exception {
        assertEquals("WordPod", WordPod.getMainFrame().getTitle());
        for (String name : new String[] { "Add", "Get Info", "View", "Delete", "Export", "Sync" })
            assertTrue(name, Ui.button(name) instanceof AquaButton);
        List<String> menus = Ui.onEdt(() -> Ui.find(WordPod.getMainFrame().getJMenuBar(), JMenu.class)
            .stream().map(JMenu::getText).toList());
        assertEquals(List.of("File", "Edit", "iPod", "Help"), menus);
        assertEquals(6, Ui.table().getColumnCount());
        // The converted book is inactive, so the status counts nothing.
        assertEquals("0 books active, 0 notes", Ui.status());
    }

    @Test
    public void startConvertsOldBooks() throws Exception {
        Book book = Ui.book("Old Tales");
        // Two notes: the page and the chapter list.
        assertEquals(2, book.getNotes().intValue());
        assertTrue(Ui.entry(book, "/Pages/1").contains("Once upon a time."));
        assertTrue(Ui.entry(book, "/1.linx").contains("<a href=\"Pages/1\">Start</a>"));
        // The old folder is gone once the book is a zip.
        assertFalse(new File(Ui.appDir, "Old Tales").exists());
    }

    @Test
    public void aboutShowsTheVersionAndLicence() throws Exception {
        Ui.click("About");
        // The test waits until an AboutDialog window is showing before it looks for one.
        Ui.waitFor("the About dialog", () -> Arrays.stream(Window.getWindows())
            .anyMatch(window -> window instanceof AboutDialog && window.isShowing()));
        Window about = Arrays.stream(Window.getWindows()).filter(window -> window instanceof AboutDialog)
            .findFirst().get();
        JLabel label = Ui.find(about, JLabel.class).get(0);
        assertTrue(label.getText().contains("Version 1.2"));
        assertTrue(label.getText().contains("licensed under the GNU GPL"));
        assertNotNull(label.getIcon());
        Ui.run(about::dispose);
    }

    @Test
    public void helpOpensTheHelpAddress() throws Exception {
        // src/test/bin/open, first on the tests' PATH, writes the address it is given to target/opened.
        File opened = new File("target/opened");
        // Removing the file first keeps an address left by an earlier run from passing the test.
        opened.delete();
        Ui.click("WordPod Help");
        Ui.waitFor("the open command", () -> opened.length() > 0);
        assertEquals("http://manual.example/help/", Files.readString(opened.toPath()).trim());
    }

    /** Starts the program with the user.home given, then quits it with File > Exit. */
    public static void main(String[] args) throws Exception {
        Ui.start(new File(args[0]));
        Ui.waitFor("the old book's conversion", () -> Ui.library().getRowCount() == 1);
        // The book is made active before Exit, so the reloaded library can show that the flag was
        // saved.
        Ui.run(() -> Ui.library().getBook(0).setActive(true));
        Ui.click("Exit");
    }

    @Test
    public void exitSavesTheLibraryForTheNextStart() throws Exception {
        File home = Ui.tempDir();
        oldBook(Ui.appDir(home), "Saved Tales");
        // The child JVM runs main with the same class path and this home, and shares this
        // process's output.
        Process run = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            StartTest.class.getName(), home.getPath()).inheritIO().start();
        // The child must quit on its own within 60 seconds, with exit code 0.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, run.exitValue());

        String userHome = System.getProperty("user.home");
        // Library is built with user.home pointed at the child's home, so it loads the library
        // that Exit saved there. The old value is put back straight after.
        System.setProperty("user.home", home.getPath());
        Library next = new Library();
        System.setProperty("user.home", userHome);
        assertEquals(1, next.getRowCount());
        assertEquals("Saved Tales", next.getBook(0).getTitle().toString());
        assertTrue(next.getBook(0).isActive());
    }
}
