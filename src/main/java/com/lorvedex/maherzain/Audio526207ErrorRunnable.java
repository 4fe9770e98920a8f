/*
 * Closes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526207ErrorRunnable implements Runnable {
    final Audio526207 outer;

    Audio526207ErrorRunnable(Audio526207 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
