/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of row clicks in a bill list. */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
