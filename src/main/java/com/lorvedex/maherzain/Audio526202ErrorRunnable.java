/*
 * Runnable for when track info can't be fetched: it removes the owner's dialog 3 and shows a long
 * toast saying so.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526202ErrorRunnable implements Runnable {
  final Audio526202 owner;

  Audio526202ErrorRunnable(final Audio526202 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
