// Stand-in for the listener of the action-sheet dialog library (not served here; the app calls it
// under six names, among them the R8 name d.c.a.i.a).
package dialog.action.sheet.listener;

public interface OnItemSelectedListener {
    void onItemSelected(String text, int index);
}
