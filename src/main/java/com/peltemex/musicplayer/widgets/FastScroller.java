/*
 * Turns touches on a vertical strip into list jumps. Each down or move event maps where the touch
 * falls along the strip's height to an adapter position and scrolls the attached RecyclerView
 * there. If the adapter implements BubbleTextGetter, its text is shown in a bubble aligned to the
 * end. Lifting or cancelling the touch hides the bubble. setRecyclerView must be called first;
 * until then, or while there is no adapter or no items, touches go to the default LinearLayout
 * handling.
 */
package com.peltemex.musicplayer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip beside a list: dragging along it scrolls the list to the same share of its length and
 * shows the adapter's bubble text for that position.
 */
public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private RecyclerView recyclerView;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        bubble = new TextView(context);
        bubble.setBackgroundColor(Color.DKGRAY);
        bubble.setTextColor(Color.WHITE);
        // Padding is given in raw pixels.
        bubble.setPadding(24, 8, 24, 8);
        bubble.setVisibility(INVISIBLE);
        addView(bubble);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter == null || adapter.getItemCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        // Clamped to 0..1 for touches dragged above or below the strip. Math.max(1, ...) avoids
        // dividing by zero before layout.
        float share = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
        // With 50 items, a touch at y=60 on a 200-pixel strip gives share 0.3 and position 15. A
        // touch at the bottom gives share 1, which would be 50, clamped to 49.
        int position = Math.min(adapter.getItemCount() - 1, (int) (share * adapter.getItemCount()));
        recyclerView.scrollToPosition(position);
        // Without BubbleTextGetter the list still scrolls, but no bubble appears.
        if (adapter instanceof BubbleTextGetter) {
            bubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
            bubble.setVisibility(VISIBLE);
        }
        return true;
    }
}
