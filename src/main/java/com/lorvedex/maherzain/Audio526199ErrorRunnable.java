package com.lorvedex.maherzain;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audio526199ErrorRunnable
  implements Runnable
{
  final Audio526199 this$0;

  Audio526199ErrorRunnable(Audio526199 paramAudio526199)
  {
    this.this$0 = paramAudio526199;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
