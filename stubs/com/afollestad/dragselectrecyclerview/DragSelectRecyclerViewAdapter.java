// Stand-in for com.afollestad:drag-select-recyclerview's DragSelectRecyclerViewAdapter: keeps the
// selected positions, tells the listener when their count changes, and saves them in a Bundle.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeSet;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private final TreeSet<Integer> selected = new TreeSet<>();
    private SelectionListener selectionListener;
    private int lastCount = 0;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void toggleSelected(int index) {
        if (!selected.remove(index)) {
            selected.add(index);
        }
        notifyItemChanged(index);
        fireSelectionListener();
    }

    /**
     * This only adds positions, so items the drag has left stay selected; the library's adapter
     * deselects positions outside the new range when the finger moves back.
     */
    void selectRange(int from, int to) {
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            selected.add(i);
        }
        notifyDataSetChanged();
        fireSelectionListener();
    }

    public boolean isIndexSelected(int index) {
        return selected.contains(index);
    }

    public Integer[] getSelectedIndices() {
        return selected.toArray(new Integer[0]);
    }

    public void clearSelected() {
        selected.clear();
        notifyDataSetChanged();
        fireSelectionListener();
    }

    public void saveInstanceState(Bundle out) {
        out.putIntegerArrayList("selected_indices", new ArrayList<>(selected));
    }

    public void restoreInstanceState(Bundle in) {
        if (in != null && in.containsKey("selected_indices")) {
            selected.addAll(in.getIntegerArrayList("selected_indices"));
            fireSelectionListener();
        }
    }

    private void fireSelectionListener() {
        if (lastCount != selected.size()) {
            lastCount = selected.size();
            if (selectionListener != null) {
                selectionListener.onDragSelectionChanged(lastCount);
            }
        }
    }
}
