/*
 * Deletes list rows by swiping them left or right. When a row is swiped away, its adapter position
 * goes to the SwipeListener, and the listener does the deleting. While the row slides, the strip
 * it uncovers is painted in the theme's poor colour.
 */
package meteor.test.and.grade.internet.connection.speed.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * Lets list rows be swiped left or right to delete them; the row's place shows the "poor" colour
 * while it slides away.
 */
public final class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final SwipeListener listener;
    private final Paint background = new Paint();

    public SwipeToDeleteCallback(SwipeListener listener, Context context) {
        // The drag directions are 0, so rows can't be dragged to a new place; only the two
        // horizontal swipes are taken.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        background.setColor(ContextCompat.getColor(context, R.color.speed_poor));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // No move is allowed.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // NO_POSITION comes when the row is no longer bound to an adapter position, for example
        // during a pending data change; such a swipe is dropped and the listener is not told.
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemSwiped(position);
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = viewHolder.itemView;
        // A positive dX means the row moves right, so the colour fills from its left edge by dX.
        // For example, left 0 and dX 120 paint 0 to 120.
        if (dX > 0) {
            canvas.drawRect(row.getLeft(), row.getTop(), row.getLeft() + dX, row.getBottom(), background);
        } else if (dX < 0) {
            // dX is negative here, so right + dX lies left of the right edge. For example, right
            // 1080 and dX -200 paint 880 to 1080.
            canvas.drawRect(row.getRight() + dX, row.getTop(), row.getRight(), row.getBottom(), background);
        }
        // The strip is drawn first, and the default handling then shifts the row by dX over it.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
