/*
 * Dismisses dialog 3 on the owning player when run, then shows a long toast saying track info
 * could not be obtained.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526205ErrorRunnable implements Runnable {
    final Audio526205 outer;

    Audio526205ErrorRunnable(Audio526205 player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
