// Stand-in for com.afollestad:drag-select-recyclerview's DragSelectRecyclerView: no served version
// pairs it with DragSelectRecyclerViewAdapter on androidx. After setDragSelectActive(true, from), a
// drag over the items selects the range from that item to the one under the finger; lifting ends it.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragSelectRecyclerView extends RecyclerView {
    private boolean dragSelectActive;
    private int initialSelection;

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragSelectActive(boolean active, int initialSelection) {
        this.dragSelectActive = active;
        this.initialSelection = initialSelection;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Dragging here never scrolls the list, unlike the library's view, which auto-scrolls when
        // the finger nears its top or bottom edge.
        if (dragSelectActive && getAdapter() instanceof DragSelectRecyclerViewAdapter) {
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                View child = findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (position != NO_POSITION) {
                    ((DragSelectRecyclerViewAdapter<?>) getAdapter()).selectRange(initialSelection, position);
                }
                return true;
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                dragSelectActive = false;
            }
        }
        return super.dispatchTouchEvent(e);
    }
}
