import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File, stream and zip helpers shared by the book classes.
 */
class Util
{
    /** Returns the file's name without its extension, so "My Novel.txt" gives "My Novel".
     */
    public static String baseName(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
    
    /** Copies the source file to the destination file, replacing it.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    /** Copies the rest of the input stream to the output stream, and closes neither.
     */
    public static void linkStreams(InputStream in, OutputStream out) throws IOException
    {
        in.transferTo(out);
    }
    
    /** Returns a reader of the stream's UTF-8 text, the encoding that book pages are written in.
     */
    public static BufferedReader makeReader(InputStream in)
    {
        return new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
    }
    
    /** Writes every file under the directory to the zip, each named by its path below the
     * directory, such as "/1" or "/Pages/1".
     */
    public static void writeToZip(ZipOutputStream out, File dir) throws IOException
    {
        writeToZip(out, dir, "/");
    }
    
    private static void writeToZip(ZipOutputStream out, File dir, String path) throws IOException
    {
        for (File file: dir.listFiles())
        {
            if (file.isDirectory())
            {
                writeToZip(out, file, path + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(path + file.getName()));
            Files.copy(file.toPath(), out);
        }
    }
    
    /** Removes the directory with all it holds.
     */
    public static void rmDir(File dir)
    {
        for (File file: dir.listFiles())
        {
            if (file.isDirectory())
                rmDir(file);
            else
                file.delete();
        }
        dir.delete();
    }
    
    /** Returns the number of files under the directory, subdirectories included.
     */
    public static int countFiles(File dir)
    {
        int count = 0;
        for (File file: dir.listFiles())
            count += file.isDirectory() ? countFiles(file) : 1;
        return count;
    }
    
    /** Writes the zip's next entry below the directory, making the directories it names, or
     * returns false when no entry is left.
     */
    public static boolean extractZipEntry(ZipInputStream in, File dstDir) throws IOException
    {
        ZipEntry entry = in.getNextEntry();
        if (entry == null) return false;
        
        File file = new File(dstDir, entry.getName());
        if (entry.isDirectory())
            file.mkdirs();
        else
        {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }
}
