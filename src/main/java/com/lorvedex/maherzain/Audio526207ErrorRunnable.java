package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526207ErrorRunnable implements Runnable {
    final Audio526207 this$0;

    Audio526207ErrorRunnable(Audio526207 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
