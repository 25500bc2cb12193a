/*
 * Shows a book stored in a zip archive in a modal window: a page list, an optional chapter list
 * and an HTML pane holding the current page. The constructor reads the archive layout before
 * building any component, since the page list model and chapter list read the page count and
 * chapter tables set there, then opens page 1. Every way of changing page, whether a page row, a
 * chapter row or a numeric link, goes through setPage, which also moves both list selections to
 * match the page shown.
 */
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ViewFrame extends JDialog {

  /**
   * Archive obtained from the book; still null after readInfo means opening failed and nothing is
   * shown.
   */
  private ZipFile zipFile;
  /**
   * Page entry prefix: "/" in a flat book, "/Pages/" when chapters exist, so page 4 is "/4" or
   * "/Pages/4".
   */
  private String prefix;
  /**
   * True when no "/1" entry exists; chapters are then read from .linx files and pages from the
   * Pages folder.
   */
  private boolean hasChapters;
  /**
   * Number of consecutive page entries from 1 upward; it is the page list's size.
   */
  private int pages;
  /**
   * Chapter start pages, parallel to chapterTitles so that one index names one chapter in both.
   */
  private List<Integer> chapters;
  private Vector<String> chapterTitles;
  /**
   * Accepts only a full line such as <a href="Pages/12">Title</a>; group 1 is the page text, group
   * 2 the title.
   */
  private static final Pattern chapterPattern =
    Pattern.compile("^<a href=\"Pages/([^\"]+)\">([^<]+)</a>$");
  private JEditorPane editor;
  private JList pageList, chapterList;
  /**
   * True only while setPage adjusts the chapter selection, telling the chapter listener to do
   * nothing.
   */
  private boolean highlighting;

  public ViewFrame(Frame owner, Book book) {
    super(owner, book.getTitle().toString());
    readInfo(book);
    // The error has been shown; there is no book to view.
    if(zipFile == null)
      return;
    makeEditor();
    makeFrame();
    // Runs after the editor and lists exist, because it fills the editor and selects rows in both
    // lists.
    setPage(1);
    setSize(620, 460);
    setLocationRelativeTo(null);
    setModal(true);
    // Modal, so this call blocks until the window is closed.
    show();
  }

  private void setPage(int page) {
    BufferedReader in = null;
    try {
      ZipEntry entry = zipFile.getEntry(prefix + page);
      in = Util.makeReader(zipFile.getInputStream(entry));
      StringBuilder html = new StringBuilder("&nbsp;");
      String line;
      while((line = in.readLine()) != null) {
        int start = 0;
        // A byte order mark opening a line is skipped so it is not shown and does not hide the
        // leading spaces after it.
        if(line.startsWith("\ufeff"))
          start = 1;
        // HTML collapses leading spaces, so each one becomes &nbsp;. For example, "  ab" becomes
        // "&nbsp;&nbsp;ab<br>".
        for(; start < line.length() && line.charAt(start) == ' '; start++)
          html.append("&nbsp;");
        html.append(line.substring(start));
        html.append("<br>");
      }
      editor.setText(html.toString());
      editor.setCaretPosition(0);
      editor.scrollRectToVisible(new Rectangle(1, 1));
      // This selection fires the page list listener, which reloads the same page once; that second
      // pass selects an unchanged row, so the events stop there.
      selectAndShow(pageList, page - 1);
      if(hasChapters) {
        // Highlighting the page's chapter must not move to the chapter's first page.
        highlighting = true;
        if(!chapters.isEmpty() && page >= chapters.get(0)) {
          // select the chapter before the first one starting after this page, or the last chapter
          for(int i = 0; i < chapters.size(); i++) {
            int pos = chapters.get(i);
            if(pos > page || i == chapters.size() - 1) {
              // With chapter starts 1, 5, 9 and page 6, the first start past 6 is at index 2, so
              // index 1 is selected. Page 10 selects index 2.
              selectAndShow(chapterList, pos > page ? i - 1 : i);
              break;
            }
          }
        } else
          chapterList.clearSelection();
        highlighting = false;
      }
    } catch(IOException err) {
      WordPod.showError(err);
    } finally {
      try {
        if(in != null)
          in.close();
      } catch(IOException err) {WordPod.showError(err);}
    }
  }

  private void readInfo(Book book) {
    try {
      zipFile = book.getZipFile();
      prefix = "/";
      hasChapters = (zipFile.getEntry(prefix + 1) == null);
      if(hasChapters) {
        chapters = new ArrayList<Integer>();
        chapterTitles = new Vector<String>();
        ZipEntry entry;
        // Reads /1.linx, /2.linx and onward until a number is missing, so chapters keep file
        // order.
        for(int i = 0; (entry = zipFile.getEntry(prefix +
            (i + 1) + ".linx")) != null; i++)
          readChapters(entry);
        prefix += "Pages/";
      }
      pages = 0;
      // With entries for pages 1, 2 and 4, counting ends at the missing 3 and pages is 2.
      while(zipFile.getEntry(prefix + (pages + 1)) != null)
        pages++;
    } catch(IOException err) {
      // A failure in getZipFile leaves zipFile null, which the constructor checks before building
      // the window.
      WordPod.showError(err);
    }
  }

  private void readChapters(ZipEntry entry) {
    BufferedReader in = null;
    try {
      in = Util.makeReader(zipFile.getInputStream(entry));
      // The first line of each index file is consumed here and never tested against the pattern.
      String line = in.readLine();
      while((line = in.readLine()) != null) {
        Matcher m = chapterPattern.matcher(line);
        if(!m.matches())
          continue;
        try {
          // A title is stored only once its number parses, so an unparsable href skips the line
          // and both lists stay aligned.
          chapters.add(new Integer(m.group(1)));
          chapterTitles.add(m.group(2));
        } catch(NumberFormatException err) {}
      }
    } catch(IOException err) {
      WordPod.showError(err);
    } finally {
      try {
        if(in != null)
          in.close();
      } catch(IOException err) {WordPod.showError(err);}
    }
  }

  private void makeEditor() {
    editor = new JEditorPane("text/html", "");
    editor.setEditable(false);
    editor.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent event) {
        if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
          try {
            // A link's target must be a page number such as href="7"; other targets throw
            // NumberFormatException and are ignored.
            setPage(Integer.parseInt(event.getDescription()));
          } catch(NumberFormatException err) {}
      }
    });
    editor.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

  private void makeFrame() {
    JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    // Rows are generated as 1 to pages rather than stored, so row i is page i + 1.
    pageList = new JList(new AbstractListModel() {
      public int getSize() {return pages;}
      public Object getElementAt(int index) {
        return new Integer(index + 1);
      }
    });
    pageList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int index = pageList.getSelectedIndex();
        if(index != -1)
          setPage(index + 1);
      }
    });
    if(hasChapters) {
      chapterList = new JList(chapterTitles);
      chapterList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          int index = chapterList.getSelectedIndex();
          // Selections set by setPage are skipped, so highlighting the current chapter does not
          // load its first page.
          if(index != -1 && !highlighting)
            setPage(chapters.get(index));
        }
      });
      JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
      side.setTopComponent(new JScrollPane(chapterList));
      side.setBottomComponent(new JScrollPane(pageList));
      side.setDividerLocation(200);
      main.setLeftComponent(side);
    } else
      main.setLeftComponent(new JScrollPane(pageList));
    main.setRightComponent(new JScrollPane(editor));
    main.setDividerLocation(200);
    main.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    getContentPane().add(main);
  }

  /**
   * Selects the row and scrolls the list to keep it visible.
   */
  private void selectAndShow(JList list, int pos) {
    list.setSelectedIndex(pos);
    list.ensureIndexIsVisible(pos);
  }

}
