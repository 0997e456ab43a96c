package com.mivorio.dev726603.app866499;

import android.os.AsyncTask;

/**
 * A track info lookup, started while dialog 3 shows. The screen keeps it so that cancelling the
 * dialog, or leaving the screen, can cancel it: a cancelled task calls back no listener. Screens
 * start it through this type too, so it takes its one parameter as an Object.
 */
public abstract class MetadataTask<Result> extends AsyncTask<Object, Void, Result> {
}
