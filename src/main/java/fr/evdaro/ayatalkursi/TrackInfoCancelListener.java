package fr.evdaro.ayatalkursi;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio23820 audioActivity;

    TrackInfoCancelListener(Audio23820 audio23820Activity) {
        audioActivity = audio23820Activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audioActivity.showingTrackInfo = false;
    }
}
