package com.obmeren.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.j;

public class SpaceItemDecoration extends j.n {
    private int space;

    /**
     * spaceId must be a dimension resource; it is converted to whole pixels.
     */
    public SpaceItemDecoration(Context context, int spaceId) {
        this(context.getResources().getDimensionPixelSize(spaceId));
    }

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void a(Rect outRect, View view, j parent, j.a0 state) {
        super.a(outRect, view, parent, state);
        // Every side gets space, so neighbours end up 2 × space apart while the outer edges get
        // space.
        outRect.set(space, space, space, space);
    }
}
