/*
 * Callbacks to approve moving an item and to report a selection.
 */
package account;

public interface ItemCallback {
  boolean canMove(int fromPosition, int toPosition);
  void onItemSelected(int position);
}
