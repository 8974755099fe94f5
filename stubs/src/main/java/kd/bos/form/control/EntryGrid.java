/* Stand-in for the host platform (kd.bos), written from this project's callers: the grid of an entry: its selected rows, row clicks and cell styles. */
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final java.util.Map<Integer, String> rowColors = new java.util.TreeMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The total of a decimal field over the entry's rows (a sub-entry's rows under the current parent row). */
    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getModel().getEntryEntity(key)) {
            BigDecimal v = row.getBigDecimal(field);
            sum = v == null ? sum : sum.add(v);
        }
        return sum;
    }

    /** The user clicks a hyperlink cell of a row; the listeners hear it. */
    public void clickHyperlink(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** Styles cells of the grid (they stay until styled again). */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setRowBackcolor(String color, int row) {
        rowColors.put(row, color);
    }

    /** The background colours set on rows, by row. */
    public java.util.Map<Integer, String> getRowBackcolors() {
        return rowColors;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** The user clicks a row: it becomes the selected and current row, and the listeners hear it. */
    public void clickRow(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this));
        }
    }

    @Override
    public String describe() {
        String d = (selectRows.length == 0 ? "" : "selected rows=" + java.util.Arrays.toString(selectRows) + " ")
                + (cellStyles.isEmpty() ? "" : "cell styles=" + cellStyles + " ")
                + (rowColors.isEmpty() ? "" : "row colours=" + rowColors);
        return d.isEmpty() ? null : d.trim();
    }
}
