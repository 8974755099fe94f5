/* Stand-in for the host platform (kd.bos), written from this project's callers: an entry shown as cards; the selected card is the entry's current row. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void selectCard(int row) {
        selectRows(row);
    }
}
