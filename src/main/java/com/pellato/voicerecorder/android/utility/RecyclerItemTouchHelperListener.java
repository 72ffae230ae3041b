/*
 * Callback reporting a swiped RecyclerView item, its swipe direction and its position.
 */
package com.pellato.voicerecorder.android.utility;

import android.support.v7.widget.RecyclerView;

public interface RecyclerItemTouchHelperListener {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
