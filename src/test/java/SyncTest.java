/*
 * Checks when Sync refuses with an error and when it leaves books alone. refused points Ui.volumes
 * at a folder, clicks Sync and returns the error dialog's message. The capacity test counts the
 * active book's notes against the 1000 notes a Notes folder can hold, less the files already
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** Synchronize's checks: the iPod, the Notes folder's capacity, and unchanged books. */
public class SyncTest extends Ui {

    static String refused(File ipod) throws Exception {
        Ui.volumes(ipod);
        FutureTask<Void> sync = Ui.click("Sync");
        String message = Ui.answer("Error", 0);
        Ui.done(sync);
        return message;
    }

    @Test
    public void moreThan1000NotesAreRefused() throws Exception {
        // One book of 1001 notes is over the 1000 limit even with the Notes folder empty.
        Book big = Ui.addZip(Ui.bookZip("Big", 1001));
        Ui.run(() -> big.setActive(true));
        File ipod = Ui.ipod();
        File notes = new File(ipod, "Notes");
        assertEquals("Your iPod's Notes folder can hold at most 1000 notes; deactivate some books and try again.",
            refused(ipod));
        for (int i = 0; i < 5; i++)
            Ui.write(new File(notes, "note" + i), "mine");
        // Five files already there leave 1000 − 5 = 995 places.
        assertEquals("Your iPod's Notes folder only has room for 995 notes. Deactivate some books,"
            + " or delete other notes from your iPod, and try again.", refused(ipod));
        for (int i = 5; i < 1000; i++)
            Ui.write(new File(notes, "note" + i), "mine");
        // With 1000 files the folder is full, and the book's folder was never made.
        assertEquals("Your iPod's Notes folder is already full; delete some files from it and try again.",
            refused(ipod));
        assertFalse(new File(notes, "Big").exists());
    }

    @Test
    public void unchangedBooksAreSkipped() throws Exception {
        Book book = Ui.addZip(Ui.bookZip("Kept", 3));
        Ui.run(() -> book.setActive(true));
        File ipod = Ui.ipod();
        Ui.volumes(ipod);
        Ui.done(Ui.click("Sync"));
        File page = new File(ipod, "Notes/Kept/1");
        // A page changed on the iPod survives the next Sync, so an unchanged book is not copied
        // again.
        Ui.write(page, "\uFEFF<title>1</title>\nchanged on the iPod");
        Ui.done(Ui.click("Sync"));
        assertEquals("\uFEFF<title>1</title>\nchanged on the iPod", Files.readString(page.toPath()));

        // With page 3 missing, the next Sync writes the book again, which also restores page 1.
        new File(ipod, "Notes/Kept/3").delete();
        Ui.done(Ui.click("Sync"));
        assertEquals(Ui.entry(book, "/1"), Files.readString(page.toPath()));
        assertTrue(new File(ipod, "Notes/Kept/3").exists());
    }

    @Test
    public void noIpodIsFound() throws Exception {
        // A plain temporary folder is not taken for an iPod.
        File disk = Ui.tempDir();
        assertEquals("Cannot find your iPod. Please make sure it is connected, and set up to allow disk use.",
            refused(disk));
    }
}
