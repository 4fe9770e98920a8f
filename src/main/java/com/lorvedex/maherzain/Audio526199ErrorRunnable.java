/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526199ErrorRunnable
  implements Runnable
{
  final Audio526199 activity;

  Audio526199ErrorRunnable(Audio526199 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
