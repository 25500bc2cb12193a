/*
 * Builds the main window for browsing a library of books: a toolbar, a sortable table over the
 * library model, a status bar, a menu bar and a right-click menu. Every menu, popup item and
 * toolbar button wraps one of a shared set of Action fields, so enabling an action updates each
 * control that shows it. Table rows are in sorted view order, and selected rows are mapped through
 * the sorter to model indexes before they reach the static book operations. Selection changes
 * re-enable the selection-dependent actions, and each library change refreshes the status bar.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import net.roydesign.mac.MRJAdapter;

class MainFrame extends JFrame {

    private JTable table;
    /**
     * Maps view row indexes to library model indexes; every lookup of a book from a table row goes
     * through modelIndex.
     */
    private TableSorter sorter;
    private JLabel statusBar;
    private JMenuBar menuBar;
    private JPopupMenu popupMenu;

    private Action addAction;
    private Action infoAction;
    private Action viewAction;
    private Action deleteAction;
    private Action exportAction;
    private Action syncAction;
    private Action helpAction;
    private Action aboutAction;
    private Action exitAction;
    private Action selectAllAction;
    private Action selectNoneAction;
    private Action checkAction;
    private Action uncheckAction;

    public MainFrame() {
        super("WordPod");

        // Actions must exist before the menus, popup and toolbar are built, because those read the
        // action fields to create their items and buttons.
        makeActions();
        makeMenuBar();
        makeContextMenu();
        Container content = getContentPane();
        content.add(makeToolBar(), BorderLayout.NORTH);
        // Added with no constraint, so BorderLayout puts the scrolled table in the center, where
        // it takes all space left by the toolbar and status bar.
        content.add(makeBookTable());
        content.add(makeStatusBar(), BorderLayout.SOUTH);

        setIconImage(new ImageIcon(WordPod.class.getResource("WordPod.png")).getImage());
        // Registers the about and exit actions as handlers for the platform's application-level
        // About and Quit events.
        MRJAdapter.addAboutListener(aboutAction);
        MRJAdapter.addQuitApplicationListener(exitAction);

        setSize(600, 420);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }
    
    /**
     * The icon resource is named after the action, so "Get Info" loads icons/Get Info.png; the
     * same string is the menu text, so renaming an action means renaming its image too.
     */
    abstract static class IconAction extends AbstractAction {
        public IconAction(String name) {
            super(name, new ImageIcon(WordPod.class.getResource("icons/" + name + ".png")));
        }
    }
    
    private void makeActions() {
        addAction = new IconAction("Add") {
            public void actionPerformed(ActionEvent e) {
                WordPod.addBook();
            }
        };
        infoAction = new IconAction("Get Info") {
            public void actionPerformed(ActionEvent e) {
                WordPod.getBookInfo(getSelectedBooks());
            }
        };
        viewAction = new IconAction("View") {
            public void actionPerformed(ActionEvent e) {
                WordPod.viewBooks(getSelectedBooks());
            }
        };
        deleteAction = new IconAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                WordPod.deleteBooks(getSelectedBooks());
            }
        };
        exportAction = new IconAction("Export") {
            public void actionPerformed(ActionEvent e) {
                WordPod.exportBooks(getSelectedBooks());
            }
        };
        syncAction = new IconAction("Sync") {
            public void actionPerformed(ActionEvent e) {
                WordPod.syncBooks();
            }
        };
        aboutAction = new AbstractAction("About") {
            public void actionPerformed(ActionEvent e) {
                WordPod.showAboutBox();
            }
        };
        helpAction = new AbstractAction("WordPod Help") {
            public void actionPerformed(ActionEvent e) {
                WordPod.showHelp();
            }
        };
        exitAction = new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                WordPod.exit();
            }
        };
        selectAllAction = new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                // Selects view rows 0 through rowCount - 1; with 3 rows that is the interval 0..2.
                table.getSelectionModel().setSelectionInterval(0, table.getRowCount() - 1);
            }
        };
        selectNoneAction = new AbstractAction("Select None") {
            public void actionPerformed(ActionEvent e) {
                table.getSelectionModel().clearSelection();
            }
        };
        checkAction = new AbstractAction("Check Selection") {
            public void actionPerformed(ActionEvent e) {
                setSelectionActive(true);
            }
        };
        uncheckAction = new AbstractAction("Uncheck Selection") {
            public void actionPerformed(ActionEvent e) {
                setSelectionActive(false);
            }
        };
        // Nothing is selected at startup, so info, view, delete and export start disabled.
        enableActions(0);
    }
    
    private void setSelectionActive(boolean active) {
        List<Book> books = new ArrayList<Book>();
        for (int i = 0; i < table.getRowCount(); i++) {
            if (table.isRowSelected(i)) {
                // The row is a view index, so the sorter converts it before the library lookup.
                books.add(WordPod.getLibrary().getBook(sorter.modelIndex(i)));
            }
        }
        // collect the books first, since changing them may change the row order
        for (Book book : books) {
            book.setActive(active);
        }
        // Notifies the library's listeners, which include the status bar updater registered in
        // makeBookTable. The selection is then restored by object identity, not by row number.
        WordPod.getLibrary().fireTableDataChanged();
        selectBooks(books.toArray(new Book[0]));
    }
    
    private void makeMenuBar() {
        menuBar = new JMenuBar();
        
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(makeMenuItem(addAction, "Import...", "O"));
        fileMenu.add(makeMenuItem(exportAction, "Export...", "E"));
        fileMenu.addSeparator();
        fileMenu.add(makeMenuItem(infoAction, null, "I"));
        fileMenu.add(makeMenuItem(viewAction));
        // Where the platform's application menu already supplies Quit, the File menu omits its own
        // Exit item.
        if (!MRJAdapter.isQuitAutomaticallyPresent()) {
            fileMenu.addSeparator();
            fileMenu.add(makeMenuItem(exitAction));
        }
        menuBar.add(fileMenu);
        
        JMenu editMenu = new JMenu("Edit");
        editMenu.add(makeMenuItem(deleteAction));
        editMenu.add(makeMenuItem(selectAllAction, null, "A"));
        editMenu.add(makeMenuItem(selectNoneAction, null, "shift A"));
        menuBar.add(editMenu);
        
        JMenu iPodMenu = new JMenu("iPod");
        iPodMenu.add(makeMenuItem(syncAction, "Synchronize", "S"));
        menuBar.add(iPodMenu);
        
        JMenu helpMenu = new JMenu("Help");
        // Likewise, About is only added to Help when the platform does not already provide it.
        if (!MRJAdapter.isAboutAutomaticallyPresent()) {
            helpMenu.add(makeMenuItem(aboutAction));
        }
        helpMenu.add(makeMenuItem(helpAction));
        menuBar.add(helpMenu);
        
        setJMenuBar(menuBar);
    }
    
    private void makeContextMenu() {
        popupMenu = new JPopupMenu();
        popupMenu.add(makeMenuItem(infoAction));
        popupMenu.add(makeMenuItem(viewAction));
        popupMenu.add(makeMenuItem(deleteAction));
        popupMenu.add(makeMenuItem(exportAction));
        popupMenu.addSeparator();
        popupMenu.add(makeMenuItem(checkAction));
        popupMenu.add(makeMenuItem(uncheckAction));
    }
    
    private JMenuItem makeMenuItem(Action action) {
        return makeMenuItem(action, null, null);
    }

    /**
     * The optional title overrides the action's name for this item only. The icon is removed so
     * menus show text while toolbar buttons keep their icons. The key is a KeyStroke string
     * without a modifier, whose final character is the key.
     */
    private JMenuItem makeMenuItem(Action action, String title, String key) {
        JMenuItem item = new JMenuItem(action);
        if (title != null) {
            item.setText(title);
        }
        item.setIcon(null);
        if (key != null) {
            // accelerator fires on key release, with the platform's menu modifier
            key = key.substring(0, key.length() - 1) + "released " + key.substring(key.length() - 1);
            key = (OS.isMac() ? "meta " : "ctrl ") + key;
            item.setAccelerator(KeyStroke.getKeyStroke(key));
        }
        return item;
    }
    
    /**
     * Returns an array of model indexes for selected rows.
     * 
     * Helper method for the actions above
     */
    private int[] getSelectedBooks() {
        // The selected view rows are overwritten in place with model indexes. For example, view
        // rows {0, 2} under a descending sort might become {5, 1}. The order follows the view, not
        // the model.
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            selectedRows[i] = sorter.modelIndex(selectedRows[i]);
        }
        return selectedRows;
    }
    
    private JComponent makeBookTable() {
        Library library = WordPod.getLibrary();

        sorter = new TableSorter(library);
        // The table views the sorter, not the library, so sorting changes only the displayed order
        // and never the library's own row order.
        table = new AquaTable(sorter);
        // The sorter needs the table's header, so the table must be created before this call.
        sorter.setTableHeader(table.getTableHeader());
        
        // Columns are found by header name through the library. The model index is used directly
        // in the column model, which holds because the table's columns follow model order and
        // reordering is disabled below. Setting min and max to the same value pins a width, e.g.
        // the " " column at 25 pixels.
        setColumnWidth(" ", 25);
        setColumnWidth("Year", 50);
        setColumnWidth("Notes", 50);
        setPreferredWidth("Title", 200);
        setPreferredWidth("Author", 100);
        setPreferredWidth("Genre", 50);
        
        table.setFont(table.getFont().deriveFont(11f));
        table.getTableHeader().setReorderingAllowed(false);
        table.addMouseListener(new MouseAdapter() {
            // show the context menu on the platform's popup trigger
            public void mousePressed(MouseEvent e) {
                handlePopup(e);
            }
            public void mouseReleased(MouseEvent e) {
                handlePopup(e);
            }
            // Some platforms report the popup trigger on press and others on release, so both
            // handlers check it.
            private void handlePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    // Right-clicking an unselected row replaces the selection with that row so the
                    // menu acts on it. Right-clicking inside an existing multi-row selection keeps
                    // the whole selection.
                    if (!table.isRowSelected(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    popupMenu.show(table, e.getX(), e.getY());
                }
            }
        });
        // Multiple intervals let selectBooks add single, non-adjacent rows one at a time.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                enableActions(table.getSelectedRowCount());
            }
        });
        library.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any change to the library, including active flags set through the context menu,
                // recounts the status text.
                updateStatusBar();
            }
        });
        return new JScrollPane(table);
    }
    
    private void setColumnWidth(String columnName, int width) {
        int col = WordPod.getLibrary().findColumn(columnName);
        TableColumn column = table.getColumnModel().getColumn(col);
        column.setMinWidth(width);
        column.setMaxWidth(width);
    }

    private void setPreferredWidth(String columnName, int width) {
        int col = WordPod.getLibrary().findColumn(columnName);
        TableColumn column = table.getColumnModel().getColumn(col);
        // Unlike setColumnWidth, this sets only a starting width, so the user can still resize the
        // column.
        column.setPreferredWidth(width);
    }

    private JComponent makeStatusBar() {
        statusBar = new JLabel("");
        statusBar.setFont(statusBar.getFont().deriveFont(11f));
        statusBar.setHorizontalAlignment(SwingConstants.CENTER);
        statusBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Gives the label its initial text before any library change event arrives.
        updateStatusBar();
        return statusBar;
    }

    private JComponent makeToolBar() {
        JPanel toolBar = new JPanel();
        toolBar.setLayout(new BorderLayout());

        JPanel leftPane = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        leftPane.add(new AquaButton(addAction));
        leftPane.add(new AquaButton(infoAction));
        leftPane.add(new AquaButton(viewAction));
        leftPane.add(new AquaButton(deleteAction));
        leftPane.add(new AquaButton(exportAction));
        toolBar.add(leftPane, BorderLayout.WEST);

        JPanel rightPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        rightPane.add(new AquaButton(syncAction));
        toolBar.add(rightPane, BorderLayout.EAST);
        return toolBar;
    }
    
    /**
     * Control enabled state for the selection-dependent actions
     */
    private void enableActions(int selectionCount) {
        // With two rows selected, info, delete and export are enabled but view is disabled; view
        // needs exactly one row.
        infoAction.setEnabled(selectionCount > 0);
        viewAction.setEnabled(selectionCount == 1);
        deleteAction.setEnabled(selectionCount > 0);
        exportAction.setEnabled(selectionCount > 0);
    }

    /**
     * Updates the status bar
     */
    private void updateStatusBar() {
        // Only active books count, and the status shows the sum of their note counts.
        Collection<Book> books = WordPod.getLibrary().getActiveBooks();
        int notes = 0;
        for (Book book : books) {
            notes += book.getNotes();
        }
        // For example, 1 active book with 3 notes gives "1 book active, 3 notes", and an empty
        // library gives "0 books active, 0 notes".
        String status = books.size() + " book";
        if (books.size() != 1) {
            status += "s";
        }
        status += " active, " + notes + " note";
        if (notes != 1) {
            status += "s";
        }
        statusBar.setText(status);
    }

    /**
     * Set the selected rows
     */
    public void selectBooks(Book[] books) {
        // Every view row is compared by reference against each requested book, so the cost is rows
        // times books. The selection is cleared first, so an empty array clears it entirely, and
        // books absent from the table leave nothing selected. Each match adds its own one-row
        // interval.
        ListSelectionModel model = table.getSelectionModel();
        model.clearSelection();
        for (int i = 0; i < table.getRowCount(); i++) {
            Book book = WordPod.getLibrary().getBook(sorter.modelIndex(i));
            for (Book selected : books) {
                if (book == selected) {
                    model.addSelectionInterval(i, i);
                    break;
                }
            }
        }
    }

}
