import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Test helper: starts the program through the Mac launcher, and drives it on the event thread as
 * a user does: runs its actions, and finds and answers the dialogs that they show. A test class
 * that extends it starts the program once, and each of its tests begins with an empty library.
 */
public class Ui {
    static File appDir, files;

    /** Starts the program once for a test class, with an empty home and a folder for the files it imports. */
    @BeforeClass
    public static void startEmpty() throws Exception {
        start(tempDir());
        files = tempDir();
    }

    @Before
    public void emptyLibrary() throws Exception {
        run(() -> {
            while (library().getRowCount() > 0)
                library().deleteBook(0);
        });
    }

    /** Starts the program with the given folder as user.home, and waits for its main window. */
    static void start(File home) throws Exception {
        appDir = appDir(home);
        System.setProperty("user.home", home.getPath());
        // The AWT file dialog, whose fields a test can fill, instead of the GTK one.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        MacLauncher.main(new String[0]);
        waitFor("the main window", () -> WordPod.getMainFrame() != null && WordPod.getMainFrame().isShowing());
    }

    /** The app data folder under the given user.home. */
    static File appDir(File home) {
        return new File(home, "Library/Application Support/WordPod");
    }

    static File tempDir() throws IOException {
        return Files.createTempDirectory("wordpod").toFile();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** About the given number of bytes of words, as paragraphs of 500 bytes. */
    static String words(int bytes) {
        StringBuilder text = new StringBuilder();
        while (text.length() < bytes)
            text.append(text.length() % 500 < 10 ? "\n\nword" : " word");
        return text.toString();
    }

    /** Runs an action on the event thread without waiting: it may show a modal dialog. */
    static FutureTask<Void> later(Runnable action) {
        FutureTask<Void> task = new FutureTask<>(action, null);
        SwingUtilities.invokeLater(task);
        return task;
    }

    static void done(FutureTask<?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void run(Runnable action) throws Exception {
        onEdt(() -> { action.run(); return null; });
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + "; showing: " + onEdt(Ui::showing));
            Thread.sleep(20);
        }
    }

    private static List<String> showing() {
        List<String> titles = new ArrayList<>();
        for (Window window : Window.getWindows())
            if (window.isShowing() && window instanceof Dialog)
                titles.add(((Dialog) window).getTitle() + ": " + find(window, JOptionPane.class).stream()
                    .map(JOptionPane::getMessage).toList());
        return titles;
    }

    /** Waits for a showing dialog with the given title. */
    static Dialog dialog(String title) throws Exception {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog titled " + title, () -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof Dialog && title.equals(((Dialog) window).getTitle()))
                    found[0] = (Dialog) window;
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the option pane dialog with the given title, and returns its message. */
    static String answer(String title, int option) throws Exception {
        JOptionPane pane = find(dialog(title), JOptionPane.class).get(0);
        return onEdt(() -> {
            pane.setValue(option);
            return String.valueOf(pane.getMessage());
        });
    }

    /** Fills the text fields of the dialog with the given title in order (null leaves one), and presses OK. */
    static void fill(String title, String... texts) throws Exception {
        Dialog dialog = dialog(title);
        run(() -> {
            List<JTextField> fields = find(dialog, JTextField.class);
            for (int i = 0; i < texts.length; i++)
                if (texts[i] != null)
                    fields.get(i).setText(texts[i]);
        });
        answer(title, JOptionPane.OK_OPTION);
    }

    /** Chooses the file in the showing file dialog with the given title. */
    static void chooseFile(String title, File file) throws Exception {
        FileDialog dialog = (FileDialog) dialog(title);
        run(() -> {
            dialog.setFile(file.getPath());
            for (TextField field : find(dialog, TextField.class))
                if (field.getText().equals(file.getPath()))
                    field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, field.getText()));
        });
    }

    /** Chooses the folder in the showing folder dialog. */
    static void chooseFolder(File folder) throws Exception {
        JFileChooser chooser = find(dialog("Open"), JFileChooser.class).get(0);
        run(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
    }

    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof JMenu)
            root = ((JMenu) root).getPopupMenu();
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents())
                found.addAll(find(child, type));
        return found;
    }

    /** The button or menu item of the main window with the given text. */
    static AbstractButton button(String text) {
        for (AbstractButton button : find(WordPod.getMainFrame().getRootPane(), AbstractButton.class))
            if (text.equals(button.getText()) && !(button instanceof JMenu))
                return button;
        throw new AssertionError("no button " + text);
    }

    /** Presses the main window's button or menu item with the given text, without waiting. */
    static FutureTask<Void> click(String text) {
        AbstractButton button = button(text);
        return later(button::doClick);
    }

    /** The status bar's text. */
    static String status() throws Exception {
        return onEdt(() -> find(WordPod.getMainFrame(), JLabel.class).stream()
            .map(JLabel::getText).filter(text -> text.contains(" active, ")).findFirst().get());
    }

    static JTable table() {
        return find(WordPod.getMainFrame(), JTable.class).get(0);
    }

    static Library library() {
        return WordPod.getLibrary();
    }

    /** The library's books, in the table's order. */
    static List<Book> shown() throws Exception {
        return onEdt(() -> {
            List<Book> books = new ArrayList<>();
            JTable table = table();
            for (int row = 0; row < table.getRowCount(); row++)
                books.add(library().getBook(((TableSorter) table.getModel()).modelIndex(row)));
            return books;
        });
    }

    static Book book(String title) throws Exception {
        return onEdt(() -> {
            for (int row = 0; row < library().getRowCount(); row++)
                if (library().getBook(row).getTitle().toString().equals(title))
                    return library().getBook(row);
            return null;
        });
    }

    static void select(Book... books) throws Exception {
        run(() -> WordPod.getMainFrame().selectBooks(books));
    }

    /** Imports a text file, answering the Add dialog with the given split text, page break and check boxes. */
    static FutureTask<Void> importText(File file, String splitBy, String and, boolean regex, boolean wrap)
            throws Exception {
        FutureTask<Void> add = later(() -> WordPod.addBook(file));
        Dialog options = dialog(file.getName());
        run(() -> {
            for (AbstractButton box : find(options, AbstractButton.class)) {
                if (box.getText().equals("Split using regex"))
                    box.setSelected(regex);
                if (box.getText().equals("Wrap to screen"))
                    box.setSelected(wrap);
            }
        });
        fill(file.getName(), splitBy, and);
        return add;
    }

    /** Adds a text file as importText does, and closes the Get Info dialog that follows. */
    static Book addText(File file, String splitBy, String and, boolean regex, boolean wrap) throws Exception {
        FutureTask<Void> add = importText(file, splitBy, and, regex, wrap);
        String title = Util.baseName(file);
        answer(title, JOptionPane.OK_OPTION);
        done(add);
        return book(title);
    }

    /** Writes a zip of the given entry names and texts, in pairs. */
    static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Writes a book zip of the given number of pages, as Export writes it. */
    static File bookZip(String title, int pages) throws IOException {
        String[] entries = new String[2 * pages];
        for (int page = 1; page <= pages; page++) {
            entries[2 * page - 2] = "/" + page;
            entries[2 * page - 1] = "\uFEFF<title>" + page + "</title>\n" + title;
        }
        return zip(new File(files, title + ".zip"), entries);
    }

    /** Adds a zip through the Add action's path, and closes the Get Info dialog that follows. */
    static Book addZip(File zip) throws Exception {
        FutureTask<Void> add = later(() -> WordPod.addBook(zip));
        answer(Util.baseName(zip), JOptionPane.OK_OPTION);
        done(add);
        return book(Util.baseName(zip));
    }

    static String entry(Book book, String name) throws IOException {
        try (ZipFile zip = book.getZipFile()) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Makes Synchronize see the given volumes, in place of the Mac's /Volumes, and forget the iPod it used. */
    static void volumes(File... volumes) throws Exception {
        Field ipod = WordPod.class.getDeclaredField("ipod");
        ipod.setAccessible(true);
        ipod.set(null, null);
        Field os = OS.class.getDeclaredField("os");
        os.setAccessible(true);
        os.set(null, new OS.MacOS() {
            protected File[] getVolumes() {
                return volumes;
            }
        });
    }

    /** A folder shaped as an iPod disk. */
    static File ipod() throws IOException {
        File ipod = tempDir();
        write(new File(ipod, "iPod_Control/Device/SysInfo"), "");
        new File(ipod, "Notes").mkdir();
        return ipod;
    }
}
