/*
 * Runs on the owning Audio503766 when track info cannot be fetched: it removes dialog 3 and shows
 * a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio503766 owner;

    TrackInfoErrorRunnable(Audio503766 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
