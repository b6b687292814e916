package fr.evdaro.ayatalkursi;

import android.os.AsyncTask;

/**
 * A background lookup of track info; the screens keep the running one so they can cancel it.
 */
abstract class DecodeTask<P, R> extends AsyncTask<P, Void, R> {
}
