package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio23820 audioActivity;

    TrackInfoOkListener(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audioActivity.showingTrackInfo = false;
    }
}
