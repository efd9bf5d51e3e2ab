/*
 * Gives every RecyclerView item the same inset on all four sides, so neighbouring items end up 2 ×
 * space apart and the outer edges get space.
 */
package com.obmeren.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(Context context, int spaceId) {
        // Resolves a dimension resource to whole pixels, then delegates to the int constructor.
        this(context.getResources().getDimensionPixelSize(spaceId));
    }

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set() overwrites whatever the super call wrote.
        outRect.set(space, space, space, space);
    }
}
