import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model sorted by the column whose header was clicked last; a second
 * click on the same header reverses the order. Until a header is clicked, the model's own order
 * is kept. A null value sorts before any other.
 */
class TableSorter extends AbstractTableModel {

    private TableModel model;
    private int sortColumn = -1;
    private boolean descending;
    /**
     * Model row of each view row, or null when it must be worked out again.
     */
    private Integer[] modelRows;

    public TableSorter(TableModel model) {
        this.model = model;
        // The model may reorder its rows in a listener that runs after this one, so the row order
        // is only dropped here, and worked out when it is next needed.
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                modelRows = null;
                fireTableDataChanged();
            }
        });
    }

    public void setTableHeader(final JTableHeader header) {
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                if (column == -1) {
                    return;
                }
                column = header.getColumnModel().getColumn(column).getModelIndex();
                descending = column == sortColumn && !descending;
                sortColumn = column;
                modelRows = null;
                fireTableDataChanged();
            }
        });
    }

    /**
     * Returns the model row shown at the given view row.
     */
    public int modelIndex(int viewRow) {
        if (sortColumn == -1) {
            return viewRow;
        }
        if (modelRows == null) {
            modelRows = new Integer[model.getRowCount()];
            for (int i = 0; i < modelRows.length; i++) {
                modelRows[i] = i;
            }
            Comparator<Integer> order = new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    Comparable x = (Comparable) model.getValueAt(a, sortColumn);
                    Comparable y = (Comparable) model.getValueAt(b, sortColumn);
                    if (x == null || y == null) {
                        return x == y ? 0 : x == null ? -1 : 1;
                    }
                    return x.compareTo(y);
                }
            };
            Arrays.sort(modelRows, descending ? order.reversed() : order);
        }
        return modelRows[viewRow];
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelIndex(row), column);
    }
}
