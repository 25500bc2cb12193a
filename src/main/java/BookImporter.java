/*
 * Imports a plain text file as a book. construct reads the file in the chosen charset and splits
 * it into chapters and sections, then writes them as numbered pages into a temporary zip file and
 * returns a Book over it. readTextFile builds a list of chapters, each holding its title (or null)
 * followed by its section strings. writeBookChapters walks that list, cuts each section into pages
 * with splitPages and writes one zip entry per page, adding chapter link pages when any heading
 * was found. Cancellation and the size limits surface as IOException subclasses, so they unwind
 * through both steps to construct.
 */
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BookImporter extends ProgressWorker {
   private File srcFile;
   private Locale language;
   private Charset encoding;
   /**
    * Matched at the start of a line (lookingAt), this marks a chapter heading; splitTwo marks a
    * page break within the current chapter.
    */
   private Pattern splitOne;
   private Pattern splitTwo;
   /**
    * When true, lines are trimmed and joined into indented paragraphs; when false, each line is
    * kept as it is.
    */
   private boolean wordWrap;
   
   public BookImporter(Frame owner, File srcFile, Locale language,
                       Charset encoding, Pattern splitOne, Pattern splitTwo,
                       boolean wordWrap)
   {
      // The starting maximum of 1000 matches the page limit enforced while writing; readTextFile
      // later replaces it with an estimate taken from the text length.
      super(owner, "Importing...", 0, 1000); // max is # of pages
      this.srcFile = srcFile;
      this.language = language;
      this.encoding = encoding;
      this.splitOne = splitOne;
      this.splitTwo = splitTwo;
      this.wordWrap = wordWrap;
   }

   /**
    * Returns the finished Book, or null when the import was canceled, too large or failed. The two
    * specific exceptions are caught before IOException because both extend it, and
    * try-with-resources closes the reader however the read ends.
    */
   public Object construct() {
      try(BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(
                                       new FileInputStream(srcFile),
                                       encoding))) {
         List<List<String>> chapters = readTextFile(reader, splitOne,
                                                    splitTwo, wordWrap);
         return writeBookChapters(Util.baseName(srcFile), chapters,
                                  language);
      }
      catch(CanceledException e) {}
      catch(BookTooLargeException e) {
         WordPod.showMessage(srcFile + " is too big to fit in the iPod"
                              + " notes folder."
                              + " Split the file into smaller pieces,"
                              + " and try again.");
      }
      catch(IOException e) {
         WordPod.showError(e);
      }
      return null;
   }

   private List<List<String>> readTextFile(BufferedReader reader,
                                           Pattern splitOne, Pattern splitTwo,
                                           boolean wordWrap)
                                 throws IOException
   {
      // upper limit on the total number of characters in a book
      final int maxChars = 1000 * 4096;
      // Counts the characters of sections already stored; the limit check adds the buffer that is
      // still being filled.
      int charCount = 0;
      List<List<String>> chapters = new ArrayList<List<String>>();
      List<String> chapter = new ArrayList<String>();

      // Every chapter list starts with its title, and text before the first heading goes into this
      // untitled chapter, so the outer list is never empty.
      chapter.add(null); // no chapter name until we find one
      chapters.add(chapter);

      // Collects the current section, which is flushed into the chapter at each heading and at
      // each page break that follows text.
      StringBuilder buffer = new StringBuilder(maxChars);

      String line;
      // newPara means the next non-blank line starts a paragraph. newPage means no text has been
      // added since the current chapter began, and only a heading sets it back to true.
      boolean newPara = true;
      boolean newPage = true;

      while((line = reader.readLine()) != null) {
         if(isCanceled())
            throw new CanceledException();

         boolean newChap = splitOne.matcher(line).lookingAt();

         if(newChap || splitTwo.matcher(line).lookingAt()) {
            // heading or page break...skip empty pages (can occur if multiple
            // page-break-styled lines are found in a row, or if heading is at
            // beginning of file)
            if(wordWrap) {
               line = line.trim();
            }
            // keep an empty page only if it's a heading, not a page break
            if((newChap || !newPage) && buffer.length() > 0) {
               charCount += buffer.length();
               chapter.add(buffer.toString());
               buffer.setLength(0);
            }

            // Without word wrap, a heading "Chapter 1" followed by "***" and then text works like
            // this: the heading flushes earlier text and leaves "Chapter 1\n" in the buffer. "***"
            // finds newPage still true, so nothing is flushed, and the buffer becomes "Chapter
            // 1\n***\n" before the text joins it.
            if(newChap) {
               chapter = new ArrayList<String>();
               chapters.add(chapter);
               chapter.add(line);
               newPage = true; // avoid adding an empty page if chapter's first 
            }                  // non-blank line is a page break

            // The heading or break line itself stays in the page text; with word wrap, the extra
            // newline makes it a paragraph of its own.
            buffer.append(line).append("\n");
            if(wordWrap) {
               // two \n's in a row start a new paragraph
               buffer.append("\n");
               newPara = true;
            }
         }
         else if(wordWrap) {
            // With word wrap, the lines "Hello", "world", "", "Next" give "   Hello world\n
            // Next". A blank line adds a newline only while a paragraph is open, so a run of blank
            // lines collapses into one.
            line = line.trim();
            if(line.length() == 0) {
               if(!newPara) {
                  buffer.append("\n");
                  newPara = true;
               }
            }
            else {
               if(newPara) {
                  // indent the first line of a paragraph
                  buffer.append("   ");
                  newPara = false;
               }
               else {
                  buffer.append(" ");
               }
               buffer.append(line);
               newPage = false;
            }
         }
         else { // no word wrap: append raw line
            buffer.append(line).append("\n");
            newPage = false;
         }

         // throw immediately if there's too much data instead of reading the
         // entire thing (this helps prevent OutOfMemoryErrors)
         if(charCount + buffer.length() > maxChars)
            throw new BookTooLargeException();
      }

      // The last section is added even when it is empty.
      charCount += buffer.length();
      chapter.add(buffer.toString());
      // Sets the progress maximum to the character count divided by 4096, so 409600 characters
      // give 100.
      getProgressBar().setMaximum(charCount/4096);
      return chapters;
   }

   /**
    * Writes the pages as zip entries "/1", "/2" and so on, placed under "/Pages/" when chapters
    * exist, then writes chapter link pages "/1.linx", "/2.linx" and so on. Each page starts with a
    * byte order mark and a title holding the padded page number. On success, closing the writer
    * also closes the zip stream, and the temp file is handed to a new Book.
    */
   private Book writeBookChapters(String title, List<List<String>> chapters,
                                  Locale language)
                                  throws IOException
   {
      File tempFile = null;
      ZipOutputStream out = null;
      BufferedWriter writer = null;
      try {
         tempFile = File.createTempFile("wordpod", ".zip");
         out = new ZipOutputStream(new FileOutputStream(tempFile));
         writer = new BufferedWriter(
                        new OutputStreamWriter(out, Charset.forName("UTF-8")));

         int pageNum = 1;
         // More than one chapter means at least one line matched splitOne, since the first chapter
         // is always the untitled one.
         boolean hasChapters = (chapters.size() > 1);
         List<String> links = new ArrayList<String>();

         // write pages
         for(Iterator<List<String>> chapterIter = chapters.iterator();
             chapterIter.hasNext();)
         {
            List<String> chapter = chapterIter.next();
            Iterator<String> sectionIter = chapter.iterator();

            // first entry of each chapter is its title (null if none)
            String chapterTitle = sectionIter.next();
            // The link records the number the chapter's first page will get, because pageNum only
            // advances after a page is written.
            if(chapterTitle != null)
               links.add(makeLink(pageNum, chapterTitle));

            while(sectionIter.hasNext()) {
               String section = sectionIter.next();
               List<String> pages = splitPages(section, language);

               for(Iterator<String> pageIter = pages.iterator();
                   pageIter.hasNext();)
               {
                  if(pageNum >= 1000) // page limit
                     throw new BookTooLargeException();
                  if(isCanceled())
                     throw new CanceledException();
                  getProgressBar().setValue(pageNum);
   
                  String page = pageIter.next();
                  String path = "/" + (hasChapters ? "Pages/" : "") + pageNum;
                  out.putNextEntry(new ZipEntry(path));
                  
                  // The link points to the next page by number, relative to the folder that holds
                  // this page.
                  String nextLink = " <a href=\"" + (pageNum+1) + "\">>></a>";
                  // Only the very last page gets no forward link; a later page, section or chapter
                  // counts as a next page.
                  boolean hasNext = chapterIter.hasNext() || sectionIter.hasNext() ||
                                    pageIter.hasNext();
                  
                  // The title comes first in each page, followed by the text
                  // surrounded by links to the next page.
                  writer.write("\uFEFF<title>" + padPageNum(pageNum) + "</title>");
                  if(hasNext) {
                     writer.write(nextLink);
                     writer.write("\n\n");
                  }
                  writer.write(page);
                  if(hasNext) {
                     writer.write("\n\n");
                     writer.write(nextLink);
                  }
                  writer.flush();
   
                  pageNum++;
               }
            }
         }

         // create chapter pages
         if(hasChapters) {
            // Chapter links are packed into link pages of at most 4025 UTF-8 bytes, and pageNum
            // keeps counting so the same page limit covers these pages too.
            links = splitPages(links, 4025);
            for(int pageIndex = 0; pageIndex < links.size(); pageIndex++) {
               if(pageNum > 1000)
                  throw new BookTooLargeException();
               if(isCanceled())
                  throw new CanceledException();
               getProgressBar().setValue(pageNum);
               
               String page = links.get(pageIndex);
               out.putNextEntry(new ZipEntry("/" + (pageIndex+1) + ".linx"));
               
               writer.write("\uFEFF<title>\u007F" + "Chapters" +
                            (links.size() > 1 ? (" " + (pageIndex+1) + "/" + links.size()) : "")
                            + "</title>\n");
               writer.write(page);
               // Every link page except the last ends with a link to the next one; pageIndex+2 is
               // that page's 1-based number.
               if(pageIndex < links.size()-1) {
                  writer.write("<a href=\"" + (pageIndex+2) + ".linx\">" +
                               "continued...</a>");
               }
               writer.flush();
               
               pageNum++;
            }
         }

         writer.close();
         return new Book(tempFile, title);
      }
      catch(IOException e) {
         // The zip is closed first: a file that is still open can't be deleted everywhere.
         if(writer != null)
            writer.close();
         // delete temp file if an error occurred
         if(tempFile != null)
            tempFile.delete();
         throw e;
      }
   }

   /**
    * The link points into the Pages folder because the link pages sit at the zip root; the title
    * is inserted exactly as read.
    */
   private String makeLink(int pageNum, String title) {
      return "<a href=\"Pages/" + pageNum + "\">" + title + "</a>\n";
   }

   private String padPageNum(int pageNum) {
      String num = pageNum + "";

      // pad to three characters
      while(num.length() < 3)
         num = "\u0010" + num;

      return num;
   }

   /**
    * Splits a section at the language's BreakIterator line-break opportunities, then packs the
    * pieces into pages of at most 4030 UTF-8 bytes, so pages end between words rather than inside
    * one.
    */
   private List<String> splitPages(String buffer, Locale language)
                                   throws IOException
   {
      List<String> lines = new ArrayList<String>();

      // split the text at line break opportunities so that each piece can
      // be measured separately
      BreakIterator boundary = BreakIterator.getLineInstance(language);
      boundary.setText(buffer);
      // Each piece runs from one boundary to the next, so joining the pieces gives back the whole
      // section.
      int start = boundary.first();
      for(int end = boundary.next(); end != -1;
          start = end, end = boundary.next())
      {
         lines.add(buffer.substring(start, end));
      }

      return splitPages(lines, 4030);
   }

   /**
    * Packs greedily: pieces are added until the next one would push the byte count past maxLen,
    * then the page is closed and that piece starts a new page. With maxLen 10 and pieces of 6 and
    * 5 bytes, the second piece brings the count to 11, so the result is two pages of 6 and 5
    * bytes. A piece longer than maxLen is kept whole, and an empty list gives one empty page.
    */
   private List<String> splitPages(List<String> lines, int maxLen)
                         throws IOException
   {
      List<String> pages = new ArrayList<String>();

      StringBuilder buffer = new StringBuilder(maxLen);
      int len = 0;

      for(String line : lines) {
         // measure the length in UTF-8 bytes, not characters
         int bytes = line.getBytes("UTF-8").length;
         len += bytes;
         if(len > maxLen) {
            pages.add(buffer.toString());
            buffer.setLength(0);
            // The new page's count starts with the piece that overflowed, since that piece goes
            // into the fresh buffer below.
            len = bytes;
         }
         buffer.append(line);
      }
      pages.add(buffer.toString());

      return pages;
   }

   /**
    * Both extend IOException, so they pass through methods declared to throw IOException and reach
    * the handlers in construct.
    */
   static class CanceledException extends IOException {}
   static class BookTooLargeException extends IOException {}
}
