package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503803ToastRunnable implements Runnable
{
	final Audio503803 outer; 
	
    Audio503803ToastRunnable(final Audio503803 audioPlayer)
	{
		this.outer = audioPlayer;
	}

    @Override
    public final void run()
	{
        outer.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
