/*
 * An ItemTouchHelper callback that reports swipes to a RecyclerItemTouchHelperListener. The
 * directions given to the constructor decide which gestures ItemTouchHelper tracks at all.
 */
package com.pellato.voicerecorder.android.utility;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Moves no rows; hands each swiped row, with its adapter position, to the listener.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every drag-to-reorder, so rows never change order even if drag
        // directions were given.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time and is RecyclerView.NO_POSITION (-1) while adapter
        // updates are still pending.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
