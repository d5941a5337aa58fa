/*
 * Item-touch callback that lets a RecyclerView's items be dragged to reorder them and, in non-grid
 * lists, swiped away, reporting both to an ItemCallback. getMovementFlags picks the allowed
 * directions from the layout manager, onMove and onSwiped forward adapter positions, and
 * onChildDraw fades rows while they are swiped. View holders that implement ResultCallback get
 * onFailure when a drag or swipe picks them up and onSuccess when clearView releases them.
 */
package account;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class DragSwipeCallback extends ItemTouchHelper.Callback {

    private final ItemCallback listener;
    /**
     * Only consulted for non-grid layouts; grids allow dragging whatever this is set to.
     */
    private final boolean dragEnabled;

    public DragSwipeCallback(ItemCallback listener) {
        this.listener = listener;
        this.dragEnabled = true;
    }

    public DragSwipeCallback(ItemCallback listener, boolean dragEnabled) {
        this.listener = listener;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;

        // Grids allow dragging in all four directions but no swiping; a list with drag disabled
        // returns 0, which turns off swiping as well as dragging.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            if (!dragEnabled) {
                return 0;
            }
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refusing moves between different view types keeps an item from being dropped among rows
        // of another type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Returns true whatever canMove does, so ItemTouchHelper treats the move as done and keeps
        // the drag going.
        listener.canMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // Notify the listener of the swipe.
        listener.onItemSelected(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float deltaX,
                            float deltaY,
                            int state,
                            boolean isActive) {

        if (state == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade the item as it is swiped out of the parent's bounds.
            final float alpha = 1.0f - Math.abs(deltaX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(deltaX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, deltaX, deltaY, state, isActive);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores the alpha that onChildDraw lowered, since the same view can be rebound to
        // another item.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ResultCallback) {
            ((ResultCallback) viewHolder).onSuccess();
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Any non-idle state means a drag or swipe has just picked up this holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ResultCallback) {
                ((ResultCallback) viewHolder).onFailure();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

}
