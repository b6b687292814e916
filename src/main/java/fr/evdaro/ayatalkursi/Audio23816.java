/*
 * Shows one fixed set of audio tracks in a list and drives their playback through a bound
 * AudioService. The playlist comes straight from resource arrays or, when it is expandable, from
 * Audio23816_PlaylistManager, which is sent LOAD, EXPAND or SAVE intents. PlaylistManagerReceiver
 * listens for the manager's broadcasts, makes a loaded or expanded playlist the activity's own and
 * syncs it into the service. AudioServiceReceiver copies player state into the seek bar, clock,
 * title and buttons, but only while the service holds this playlist. onStart binds and registers
 * the receivers; onStop saves an expandable playlist, unbinds and unregisters. Shuffle and repeat
 * modes live in shared preferences and are copied into both playlists.
 */
package fr.evdaro.ayatalkursi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio tracks that can be played individually, together with playback
 * controls.
 * 
 * @see android.app.ListActivity
 */
public class Audio23816 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Blinks the current-time clock while playback is paused: each tick runs TimeBlinkCallback,
	 * which flips currentTime between VISIBLE and INVISIBLE. AudioServiceReceiver starts it on
	 * Paused and stops it on Stopped, Playing and Preparing, where the clock is then forced back
	 * to VISIBLE because a tick may have left it hidden.
	 */
	LoadingOverlay timeBlinker = new LoadingOverlay(new TimeBlinkCallback(this));

	/**
	 * Example: title "Song" with artist "A" and year "2001" gives "Song (A, 2001)"; with only
	 * album "B" it gives "Song (B)". An empty getTitle() falls back to getUri(), or to "" when that is null or
	 * empty. The result is wrapped in the listening_to string.
	 */
	private String describeItem (AudioItem audio_item) {
		// Starts empty, so a null item still gives the listening_to text, only with an empty name.
		String name = "";
		
		if (audio_item != null) {
			name = audio_item.getTitle();
			if (name != null && name.length() > 0) {
				final String artistName = audio_item.getArtist();
				final String albumName = audio_item.getAlbum();
				final String yearString = audio_item.getYear();
				final boolean hasArtist = (artistName != null && artistName.length() > 0);
				final boolean hasAlbum = (albumName != null && albumName.length() > 0);
				final boolean hasYear = (yearString != null && yearString.length() > 0);
				
				// The parenthesised part appears only when at least one of the three parts is
				// non-empty, and they are joined by ", " in the order artist, album, year. For
				// example, artist "A", album "B" and year "2001" give "Song (A, B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artistName;
						if (hasAlbum) {
							name += ", " + albumName;
						}
						if (hasYear) {
							name += ", " + yearString;
						}
					}
					else if (hasAlbum) {
						name += albumName;
						if (hasYear) {
							name += ", " + yearString;
						}
					}
					else if (hasYear) {
						name += yearString;
					}
					name += ")";
				}
				// When isRemote() is true the getUri() value is appended after a space.
				if (audio_item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += audio_item.getUri();
				}
			}
			else {
				// The isRemote() suffix above is not added in this branch, so an untitled remote
				// item shows its URI only once.
				name = audio_item.getUri();
				if (name == null || name.length() <= 0) {
					name = "";
				}
				else {
					name = audio_item.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, name);
	}
	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index with
	 * an item, not a live stream, and for TYPE_RINGTONE only, a phone-capable device. The first
	 * failed check shows a long toast and stops. Only when every check passes is
	 * SetRingtoneService started.
	 */
	private void setAsRingtone(int position, int ringtone_type) {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audio_item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audio_item = playlist.getItem(position);
				}
				if (audio_item != null) {
					if (audio_item.getTrackType().isLiveStream()) {
						Toast.makeText(
							Audio23816.this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtone_type)),
							Toast.LENGTH_LONG
						).show();
					}
					else if (!isPhone() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							Audio23816.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else {					
						// The service gets the item, the playlist folder and the ringtone type as
						// extras. onStart registers SetRingtoneReceiver for this service's
						// RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(Audio23816.this, SetRingtoneService.class);
						intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_ITEM", audio_item);
						intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(
						Audio23816.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else {
				Toast.makeText(
					Audio23816.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}
		else {
			Toast.makeText(
				Audio23816.this,
				getString(
					R.string.unable_to_set_no_external_storage,
					ringtoneTypeLabel(ringtone_type)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}
	/**
	 * Asks Audio23816_PlaylistManager to load the saved JSON playlist, with maxAgeMillis sent as
	 * MAX_AGE_MILLISECS. Callers pass 1000*60*60*24 = 86,400,000 ms, one day, or 0.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the playlist and
	 * PLAYLIST_NOT_LOADED by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.action.LOAD",
			null,
			Audio23816.this,
			Audio23816_PlaylistManager.class
		);
		intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME", "Audio23816_playlist.json");
		intent.putExtra("fr.evdaro.ayatalkursi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The adapter is created on the first call only. Later calls just hand it the current
	 * playlist, so the ListView keeps one adapter instance across loads and expansions. A null
	 * list does nothing.
	 */
	private void refreshList(final ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(
					new PlaylistAdapter(
						Audio23816.this,
						playlist,
						R.layout.audio_list_row_audio23816
					)
				);
			}
			else {
				final PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own store, separate from the PREFS_FILENAME store
			// that holds the modes. It holds the row index and pixel offset written by
			// savePosition; both default to 0, which means the top of the list.
			final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt(PREF_INDEX, 0);
				final int top = prefs.getInt(PREF_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (needsScrollSync && playlist != null && audioService != null) {
				final boolean isTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Runs once per request, because the flag is cleared below. Track 0 starts when
				// the service is idle, or when it is paused on a different playlist; a service
				// that is playing is left alone.
				if (audioService.isIdle() || (audioService.isPaused() && !isTrackInPlaylist)) {
					playTrack(0);
				}
				needsScrollSync = false;
			}
		}
	}
	/**
	 * Any mode other than SHUFFLE, including a new enum constant, shows the off icon. A missing
	 * indicator view is skipped quietly.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffle_mode) {
		final ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			switch (shuffle_mode) {
			case SEQUENTIAL:
				indicator_shuffle.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator_shuffle.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator_shuffle.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * The mode goes first to the activity's playlist, then to the service's copy, then to the
	 * indicator, the preferences and the optional toast. Shuffling the activity playlist first
	 * lets the hasSameOrder test below compare the service copy against the new order.
	 */
	private void setPlaylistMode(PlaylistMode shuffle_mode, String toast_message) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffle_mode);
			if (shuffle_mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}		
		// The service is touched only when it is connected and holds a playlist; it may hold
		// another screen's playlist, which still gets the new mode.
		final Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.setPlaylistMode(shuffle_mode);
			if (shuffle_mode == PlaylistMode.SHUFFLE) {
				// With no activity playlist the service playlist always gets shuffle(); otherwise only
				// when hasSameOrder() returns false for the activity playlist.
				if (playlist != null ? !service_playlist.hasSameOrder(playlist) : true) {
					service_playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle_mode);
		// Written to the PREFS_FILENAME store, which getPlaylistMode and onPrepareOptionsMenu read
		// back, so the choice lasts across restarts.
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			final Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				// Stored by enum name; getPlaylistMode reads it back with valueOf, so renaming a
				// PlaylistMode constant makes a stored value throw IllegalArgumentException.
				prefs_editor.putString(PREF_PLAYLIST_MODE, shuffle_mode.name());
				prefs_editor.commit();
			}
		}
		// The toolbar toggles pass a message, while the options-menu items pass null, which skips
		// the toast.
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}
	private void updateRepeatIndicator(RepeatMode repeat_mode) {
		final ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			switch (repeat_mode) {
			case OFF:
				indicator_repeat.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator_repeat.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator_repeat.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator_repeat.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	/**
	 * Same flow as setPlaylistMode without any reordering: service, playlist, icon, then
	 * PREF_REPEAT_MODE by enum name, read back by getRepeatMode through valueOf.
	 */
	private void setRepeatMode(RepeatMode repeat_mode, String toast_message) {
		if (audioService != null) audioService.setRepeatMode(repeat_mode);
		if (playlist != null) playlist.setRepeatMode(repeat_mode);
		updateRepeatIndicator(repeat_mode);
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			final Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(PREF_REPEAT_MODE, repeat_mode.name());
				prefs_editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}
	/**
	 * One Toast is created on first use and then reused with new text, so quick toggles update the
	 * message on show instead of building a new Toast each time.
	 */
	private void showToast(String toast_message) {
		if (toast_message != null && toast_message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(
					Audio23816.this,
					"",
					Toast.LENGTH_SHORT
				);
			}
			if (toast != null) {
				toast.setText(toast_message);
				toast.show();
			}
		}
	}
	/**
	 * The pause button shows only when it is asked for and the service holds this playlist; in
	 * every other case the play button shows. Exactly one of the two is visible after each call.
	 * Both references are cached in fields after the first lookup.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (showPause && isPlayingThisPlaylist()) showPause = true;
		else showPause = false;
		if (play == null) play = (ImageButton)findViewById(R.id.play);
		if (play != null) play.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pause == null) pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null) pause.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
	/** Whether the cache service already holds a local copy of the given track. */
	private boolean isCachedFile(String uri) {
		// Short-circuit order matters: getPath() is called only with a non-empty uri and a bound cache
		// service.
		return (
			audioCacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists()
		);
	}
	/**
	 * Marks the position as current, gives the service this playlist, reloads it and turns off
	 * autostart, then sends the play action with TRACK_INDEX. Nothing is sent if the adapter has
	 * no item at that position or the service was never connected, though setCurrentIndex has
	 * already run by then.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioItem audio_item = (AudioItem)getListAdapter().getItem(position);
		if (audio_item != null) {					
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reloadPlaylist();
				audioService.setAutoStart(false);
				final Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so that updateSeekBar's trackTitle == null test passes and the title is
				// filled again from getNowPlayingText().
				trackTitle = null;
				// audioService can be non-null while unbound, because neither
				// onServiceDisconnected nor onStop clears it. In that case the service is bound
				// again with the same play intent, and serviceStartRequested stops onStart from
				// issuing a second bind.
				if (serviceBound) {
					updateSeekBar();
				}
				else {
					serviceStartRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}
	/**
	 * The view is looked up once and cached; a layout without time_total skips the update.
	 */
	private void setTotalTime(String total_time) {
		if (totalTime == null) {
			totalTime = (TextView)findViewById(R.id.time_total);
		}
		if (totalTime != null) {
			totalTime.setText(total_time);
		}
	}
	/**
	 * Maps the three RingtoneManager types to their user-facing names for toasts. Any other value
	 * throws IllegalArgumentException; the callers in this class pass only these three constants.
	 */
	private String ringtoneTypeLabel(int ringtone_type) {
		final String label;
		
		switch (ringtone_type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}
		
		return label;
	}
	/**
	 * Cached the same way as totalTime, but TimeBlinkCallback and the receivers also read
	 * currentTime directly.
	 */
	private void setCurrentTime(String current_time) {
		if (currentTime == null) {
			currentTime = (TextView)findViewById(R.id.time_current);
		}
		if (currentTime != null) {
			currentTime.setText(current_time);
		}
	}
	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState can save it and
	 * AudioServiceReceiver can compare it with no_track.
	 */
	final void setTrackTitle(String track_title) {
		statusText = track_title;
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(track_title);
		}
	}
	/**
	 * Rebuilds the playlist through the manager's EXPAND action. The bare playlist goes through
	 * the static setter, while the resource ids, the file name and SAVE_AFTER_EXPANDING go in the
	 * intent. The refresh spinner started here is hidden by PLAYLIST_EXPANDED, or by an ERROR
	 * broadcast carrying ERROR_EXPANDING.
	 */
	final void expandPlaylist() {
		final Intent expandPlaylistIntent = new Intent(
			"fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio23816_PlaylistManager.class
		);
		// Built without the track resource arrays; those go to the manager as resource ids in the
		// intent below, while the playlist object is passed through
		// Audio23816_PlaylistManager.setCurrentPlaylist() before the service starts.
		final Playlist playlist = 
			new PlaylistBuilder(this).
				setFolder("Audio23816/playlist_233669_62321_23816").
				setLoadMode(LoadMode.AUTOMATIC).
				setPlaylistMode(getPlaylistMode()).
				setRepeatMode(getRepeatMode()).
				setOwner(getClass().getName()).
				build();
		if (playlist != null) {
			Audio23816_PlaylistManager.setCurrentPlaylist(playlist);
			expandPlaylistIntent.putExtra(
				"fr.evdaro.ayatalkursi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio23816_track_files
			);
			expandPlaylistIntent.putExtra(
				"fr.evdaro.ayatalkursi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio23816_track_titles
			);
			expandPlaylistIntent.putExtra(
				"fr.evdaro.ayatalkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio23816_track_descriptions
			);
			expandPlaylistIntent.putExtra(
				"fr.evdaro.ayatalkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio23816_track_types
			);
			expandPlaylistIntent.putExtra(
				"fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
				"Audio23816_playlist.json"
			);
			expandPlaylistIntent.putExtra(
			   "fr.evdaro.ayatalkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			   true
			);
			startService(expandPlaylistIntent);
			showRefreshProgress();
		}
		else {
			// When build() returns null the expansion is not attempted; the list is redrawn with
			// whatever playlist the activity already holds, which may be none.
			Toast.makeText(
				this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG
			).show();
			refreshList(getListView());
		}
	}
	/**
	 * With a prefs object the stored name, by default OFF, always yields a mode. The fallback
	 * chain (activity playlist, then service, then OFF) runs only if getSharedPreferences returns
	 * null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat_mode = null;
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			repeat_mode = RepeatMode.valueOf(
				prefs.getString(
					PREF_REPEAT_MODE,
					RepeatMode.OFF.name()
				)
			);
		}
		if (repeat_mode == null) {
			if (playlist != null) repeat_mode = playlist.getRepeatMode();
			else if (audioService != null) repeat_mode = audioService.getRepeatMode();
			else repeat_mode = RepeatMode.OFF;
		}
		return repeat_mode;
	}
	/**
	 * Mirrors getRepeatMode with SEQUENTIAL as both the stored default and the final fallback.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlist_mode = null;
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			playlist_mode = PlaylistMode.valueOf(
				prefs.getString(
					PREF_PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name()
				)
			);
		}
		if (playlist_mode == null) {
			if (playlist != null) playlist_mode = playlist.getPlaylistMode();
			else if (audioService != null) playlist_mode = audioService.getPlaylistMode();
			else playlist_mode = PlaylistMode.SEQUENTIAL;
		}
		return playlist_mode;
	}
	/**
	 * Saves the first visible row and the top of its view, 0 when no row is laid out, so
	 * refreshList can restore the scroll with setSelectionFromTop. For example, row 5 scrolled 30
	 * px out of view stores index 5 and top -30. It is called from onPause and before a refresh.
	 */
	private void savePosition() {
		final int index = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int top = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			final Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putInt(PREF_INDEX, index);
				prefs_editor.putInt(PREF_TOP, top);
				if (playlist != null) {
					prefs_editor.putString(PREF_STATE, playlist.getPlayerState().name());
					prefs_editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
				}
				prefs_editor.commit();
			}
		}
	}
	/**
	 * True whenever the service holds this playlist according to isSamePlaylist, whether it is
	 * playing, paused or stopped. Button visibility, the seek bar, and every AudioServiceReceiver
	 * action depend on this test.
	 */
	final boolean isPlayingThisPlaylist() {
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}
	/**
	 * A null TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE counts as
	 * not. This decides whether the ringtone entry is offered and allowed.
	 */
	private boolean isPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Text priority: the service's title while isPrepared() is true (the no_track placeholder
	 * excluded), then the selected playlist item, then the ActivityUtils.getAppName label.
	 */
	private Intent createShareIntent() {
		final Intent shareIntent;
	    String share_text;
	    
	    share_text = "";
	    if (
	    	audioService != null &&
	    	audioService.isPrepared()
	    ) {
	    	final String title_text = audioService.getNowPlayingText();
	    	if (title_text != null
	    	&& title_text.length() > 0
	    	&& !title_text.equals(getString(R.string.no_track))) {
	    		share_text = getString(R.string.listening_to, title_text);
	    	}
	    	// The remote URI is added even when the title was empty or no_track, so a shared
	    	// stream keeps its address.
	    	final AudioItem audio_item = audioService.getCurrentItem();
	    	if (audio_item != null && audio_item.isRemote()) {
	    		if (share_text.length() > 0) {
	    			share_text += " ";
	    		}
		    	share_text += audio_item.getUri();
		    }
	    }
	    else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    	// Reached only when the service is absent or not prepared; -1 means the playlist has
	    	// no current track.
	    	share_text = describeItem(playlist.getCurrentItem());
	    }
	    if (share_text.length() == 0) {
	    	share_text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
	    }
	    
	    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
	    
	    return shareIntent;
	}
	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then progressPending keeps the
	 * request, which onCreateOptionsMenu replays and onSaveInstanceState saves across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	/**
	 * Clears the pending flag even without a menu item, so a later menu build does not show a
	 * stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	/**
	 * The bar is looked up again on every call, because onStop nulls the field. When the service
	 * holds this playlist and is prepared, max, progress, clock and total time come from the
	 * service, and -1 for position or duration is shown as 0:00. When not prepared, progress drops
	 * to 0. When another playlist or no service is active, the bar is disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitle == null) setTrackTitle(audioService.getNowPlayingText());

					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) setTotalTime(TimeFormat.format(duration));
					else setTotalTime("0:00");
										
					// While isPlaying() is true, seekUpdater is posted to run one second later.
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(seekUpdater, 1000);
	                }
				}
				else seekBar.setProgress(0);
				// A new listener is attached on each call; it seeks only for drags made by the
				// user.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(Audio23816.this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * The playlist is handed to the manager through the static setter before the SAVE intent names
	 * the JSON file to write.
	 */
	final void savePlaylist() {
		final Intent savePlaylistIntent = new Intent(
			"fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.action.SAVE",
			null,
			Audio23816.this,
			Audio23816_PlaylistManager.class
		);
		savePlaylistIntent.putExtra(
			"fr.evdaro.ayatalkursi.PlaylistManager.extra.FILENAME",
			"Audio23816_playlist.json"
		);
		Audio23816_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	protected static class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Created in onStart and unregistered in onStop, so it exists only while the activity is
		 * started.
		 */
		final Audio23816 activity;
		
		public SetRingtoneReceiver (Audio23816 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR".equals(action)) {
			}
		}    	
	}
	protected static class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * The activity reference lets the static receiver reach its fields; the receiver is
		 * created in onStart and dropped in onStop.
		 */
		final Audio23816 activity;

		public PlaylistManagerReceiver(Audio23816 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before activity.playlist is replaced: true when the service has no
				// playlist or holds the old activity playlist, false with no service. When true,
				// the service is pointed at the new playlist after the list is updated.
				boolean was_playing = (
					activity.audioService != null && (
						activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist
						)
					)
				);
				// Read from preferences before the swap, so the loaded playlist takes the user's
				// current modes instead of whatever it carried.
				RepeatMode old_repeat_mode = activity.getRepeatMode();
				PlaylistMode old_playlist_mode = activity.getPlaylistMode();
				final Playlist loaded_playlist =
					Audio23816_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					activity.playlist = loaded_playlist;
					activity.playlist.setRepeatMode(old_repeat_mode);
					activity.playlist.setPlaylistMode(old_playlist_mode);
					// The labelled block lets break syncService jump past the setPlaylist and
					// reloadPlaylist calls below.
					syncService:
					if (activity.audioService != null && loaded_playlist != null) {
						final Playlist service_playlist = activity.audioService.getPlaylist();
						if (service_playlist != null) {
							Playlist.prepare();
							// isIdentical() playlists need no index recovery. For the same
							// playlist with other contents, the service's current item is located
							// in the loaded copy, so the current index carries over.
							if (!service_playlist.isIdentical(activity.playlist)) {
								// The service keeps its own playlist when it plays something else
								if (!service_playlist.isSamePlaylist(loaded_playlist)) {
									break syncService;
								}
								// When getCurrentIndex() is -1, or AudioItem.areSame() rejects the item
								// at that index together with getCurrentItem(), the index is searched
								// again in the loaded playlist: first with getCurrentItem() itself,
								// then with its getUri() value.
								int before_position = service_playlist.getCurrentIndex();
								if (before_position == -1 ||
									!AudioItem.areSame(
										service_playlist.getItem(before_position),
										activity.audioService.getCurrentItem()
									)
								) {
									final AudioItem before_playing =
										activity.audioService.getCurrentItem();
									before_position = (before_playing != null) ?
										loaded_playlist.indexOf(before_playing) : -1;
									if (before_position == -1 && before_playing != null) {
										before_position = loaded_playlist.indexOfUri(
											before_playing.getUri()
										);
									}
								}
								// The recovered index is applied only when isValidIndex() accepts it.
								if (loaded_playlist.isValidIndex(before_position)) {
									loaded_playlist.setCurrentIndex(before_position);
								}
							}
							// Runs whenever the service had a playlist that was not left by the
							// break, so the list can show the service's play state.
							loaded_playlist.setPlayerState(
								activity.audioService.getState()
							);
						}
						// Also reached when the service had no playlist, which hands the freshly
						// loaded one to it.
						activity.audioService.setPlaylist(loaded_playlist);
						activity.audioService.reloadPlaylist();
					}
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(
						activity.getPlaylistMode()
					);
					activity.updateRepeatIndicator(
						activity.getRepeatMode()
					);
					// Writes the loaded playlist, with the modes applied above, back through the
					// manager's SAVE action.
					activity.savePlaylist();
					// Hands the service the new playlist even on the path where syncService was
					// left by break.
					if (was_playing) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reloadPlaylist();
					}
					activity.updateSeekBar();
					// Only a paused track of this playlist calls timeBlinker.startBlinking(), matching
					// the Paused branch of AudioServiceReceiver.
					if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
						final PlayerState state = activity.audioService.getState();	                	
						if (state == PlayerState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.startBlinking();
							}
						}
					}
				}
			}
			else if ("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A NOT_LOADED reply falls back to building the playlist from the resource arrays.
				activity.expandPlaylist();
			}
			else if ("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sync as PLAYLIST_LOADED, except that it does not save (the expand intent
				// already asked for SAVE_AFTER_EXPANDING), does not touch the seek bar or blinker,
				// and hides the spinner even when no playlist came back.
				boolean was_playing = (
					activity.audioService != null && (
						activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist
						)
					)
				);
				final RepeatMode old_repeat_mode = activity.getRepeatMode();
				final PlaylistMode old_playlist_mode = activity.getPlaylistMode();
				final Playlist expanded_playlist =
					Audio23816_PlaylistManager.getCurrentPlaylist();
				if (expanded_playlist != null) {
					activity.playlist = expanded_playlist;
					activity.playlist.setRepeatMode(old_repeat_mode);
					activity.playlist.setPlaylistMode(old_playlist_mode);
					syncService:
					if (activity.audioService != null && expanded_playlist != null) {
						final Playlist service_playlist = activity.audioService.getPlaylist();
						if (service_playlist != null) {
							Playlist.prepare();
							if (!service_playlist.isIdentical(activity.playlist)) {
								// The service keeps its own playlist when it plays something else
								if (!service_playlist.isSamePlaylist(expanded_playlist)) {
									break syncService;
								}
								int before_position = service_playlist.getCurrentIndex();
								if (before_position == -1 ||
									!AudioItem.areSame(
										service_playlist.getItem(before_position),
										activity.audioService.getCurrentItem()
									)
								) {
									final AudioItem before_playing =
										activity.audioService.getCurrentItem();
									before_position = (before_playing != null) ?
										expanded_playlist.indexOf(before_playing) : -1;
									if (before_position == -1 && before_playing != null) {
										before_position = expanded_playlist.indexOfUri(
											before_playing.getUri()
										);
									}
								}								
								if (expanded_playlist.isValidIndex(before_position)) {
									expanded_playlist.setCurrentIndex(before_position);
								}
							}
							expanded_playlist.setPlayerState(
								activity.audioService.getState()
							);
						}
						activity.audioService.setPlaylist(expanded_playlist);
						activity.audioService.reloadPlaylist();
					}
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(
						activity.getPlaylistMode()
					);
					activity.updateRepeatIndicator(
						activity.getRepeatMode()
					);
					if (was_playing) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reloadPlaylist();
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name. A
				// missing extra is ignored, and only ERROR_EXPANDING stops the refresh spinner.
				String status_text = intent.getStringExtra(
					"fr.evdaro.ayatalkursi.PlaylistManager.extra.STATUS"
				);
				if (status_text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_text);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * Every action is ignored unless the service holds this playlist, so playback of another
	 * playlist leaves this screen's controls alone.
	 */
	protected static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio23816 activity;
		
		public AudioServiceReceiver (Audio23816 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingThisPlaylist()) {
				PlayerState player_state;
				if ("fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED".equals(action)) {				
					// The STATE extra must hold a PlayerState name; valueOf throws on null or
					// unknown text.
					player_state = PlayerState.valueOf(
						intent.getStringExtra("fr.evdaro.ayatalkursi.extra.STATE"));
					intent.getIntExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
					switch (player_state) {
					// Stopped resets the bar and clock to 0:00, shows play, stops the blinker and
					// forces the clock visible. The title is blanked unless it is null or already
					// no_track.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null && activity.currentTime != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTime.setVisibility(View.VISIBLE);
						}
						if (activity.statusText == null ||
							activity.statusText.equals(activity.getString(R.string.no_track))) {
						}
		            	else {
		            		activity.setTrackTitle("");
		            	}
						break;
					// Paused keeps the bar's last position, shows play and starts blinking the
					// clock.
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
						break;
					// updateSeekBar reads the new duration and position and, while playing, starts
					// the one-second updater.
					case Playing:
		            	activity.updateSeekBar();
		            	activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.currentTime != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTime.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows pause before audio starts, takes the title from the service
					// and resets bar and clock to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.currentTime != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTime.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					default:
						break;
					}
					// After any state change the rows are redrawn so they show the new state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED".equals(action)) {
					// Skipped while the bar has not been looked up yet. The position is both the
					// progress and the clock value.
					if (activity.seekBar != null) {
						int seek_position = intent.getIntExtra("fr.evdaro.ayatalkursi.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seek_position);
						activity.setCurrentTime(TimeFormat.format(seek_position));
					}
				}
				else if ("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. Non-empty text becomes "" while the service is
					// stopped and the title shows something other than no_track, so a stopped
					// player keeps a blank title.
					String playing_text = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.NOW_PLAYING_TEXT");
					if (playing_text == null || playing_text.length() == 0) {
						playing_text = activity.getString(R.string.no_track);
					}
					else if (
						activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null && 
						!activity.statusText.equals(activity.getString(R.string.no_track))
					) {
						playing_text = "";
					}
	            	activity.setTrackTitle(playing_text);
				}
				else if ("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("fr.evdaro.ayatalkursi.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title as it is.
					String error_text = intent.getStringExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE");
		        	if (error_text != null) {
		        		activity.setTrackTitle(error_text);
		        	}
				}
			}
		}    	
	}
	protected static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio23816 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Blink tick of timeBlinker: timeVisible is the blink phase, shown when true, hidden
	 * (keeping its space) when false, and inverted on each run.
	 */
	static class TimeBlinkCallback implements Runnable {
		final Audio23816 activity;

		TimeBlinkCallback(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			if (activity.currentTime != null) {
				activity.currentTime.setVisibility(
					activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
				activity.timeVisible = !activity.timeVisible;
			}
		}
	}
	/**
	 * Posted as seekUpdater: moves the bar and clock to the service's position and posts itself
	 * again one second later while audio is playing.
	 */
	static class ProgressUpdater implements Runnable {
		final Audio23816 activity;

		ProgressUpdater(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				final int position = activity.audioService.getPosition();
				activity.seekBar.setProgress(position);
				activity.setCurrentTime((position != -1) ? TimeFormat.format(position) : "0:00");
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekUpdater, 1000);
				}
			}
		}
	}
	/**
	 * Installed by updateSeekBar on each call; the new instance replaces the previous listener.
	 */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Audio23816 activity;

		SeekBarListener(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user seek, and only on this playlist; the clock follows the drag
			// either way.
			if (fromUser && activity.audioService != null) {
				if (activity.isPlayingThisPlaylist()) {
					activity.audioService.seekTo(progress);
				}
				activity.setCurrentTime(TimeFormat.format(progress));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	/**
	 * Used for the binds in onStart and playTrack. On connect it stores the service, refreshes the
	 * bar and blinker, reconciles the two playlists and refreshes the mode indicators.
	 */
	static class PlayerServiceConnection implements ServiceConnection {
		final Audio23816 activity;

		PlayerServiceConnection(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose getService() returns an AudioService;
			// otherwise the casts throw ClassCastException.
			activity.audioService = (AudioService)((ServiceBinder)binder).getService();
			activity.serviceBound = true;
			activity.updateSeekBar();
			if (activity.audioService.getState() == PlayerState.Paused) {
				if (activity.timeBlinker != null) {
					activity.timeBlinker.startBlinking();
				}
			}
			if (activity.playlist != null) {
				// A service without tracks takes this activity's playlist; one that holds the same
				// playlist keeps its own copy, which the activity and the list adopt.
				final Playlist service_playlist = activity.audioService.getPlaylist();
				if (service_playlist == null || service_playlist.getCount() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reloadPlaylist();
					activity.audioService.setAutoStart(false);
				}
				else if (activity.playlist.isSamePlaylist(service_playlist)) {
					activity.playlist = service_playlist;
					activity.audioService.reloadPlaylist();
					activity.audioService.setAutoStart(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}
				// Plays the first track once if a sync was asked for before the service connected.
				if (activity.needsScrollSync) {
					activity.playTrack(0);
					activity.needsScrollSync = false;
				}
			}
			// Indicators are read from preferences, not from whichever playlist was kept above.
			activity.updateShuffleIndicator(activity.getPlaylistMode());
			activity.updateRepeatIndicator(activity.getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService keeps its last reference.
			activity.serviceBound = false;
		}
	}
	/**
	 * Fills audioCacheService. isCachedFile and the cache context actions test it for null and
	 * either skip or fall back to intents while it is unset.
	 */
	static class CacheServiceConnection implements ServiceConnection {
		final Audio23816 activity;

		CacheServiceConnection(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			activity.cacheServiceBound = true;
			// The cache index file is loaded as soon as the connection is up.
			activity.audioCacheService.loadCache("Audio23816_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheServiceBound = false;
		}
	}
	/**
	 * Ends a track-info fetch: closes the progress dialog and opens the track-info dialog with
	 * these texts and the item's description.
	 */
	private void showTrackInfo(
		AudioItem item, String title, String artist, String album, String year, String shoutcast
	) {
		// removeDialog discards the progress dialog, so the next fetch creates it anew and
		// onPrepareDialog starts a new loader.
		removeDialog(GETTING_TRACK_INFO_DIALOG);
		// Clearing pendingItem and infoTask marks the fetch finished, so onSaveInstanceState
		// stores no pending item and a recreated activity does not fetch again.
		pendingItem = null;
		infoTask = null;
		trackInfoTitle = title;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = item.getDetails();
		// A new result opens at the top; onSaveInstanceState saves the offset again if the screen
		// is recreated while it shows.
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(TRACK_INFO_DIALOG);
	}
	/** Shows a live stream's title and server status. */
	static class StreamInfoCallback implements ShoutcastMetadataListener {
		final Audio23816 activity;
		final AudioItem item;

		StreamInfoCallback(Audio23816 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public void onShoutcastMetadata(ShoutcastMetadata metadata) {
			String title = item.getTitle();
			String status = "";
			// Compared by identity with the shared empty instance.
			if (metadata != null && metadata != ShoutcastMetadata.empty()) {
				// For example, title "Radio" with song "Tune" becomes "Radio", two line
				// separators, then "Tune". An empty song title leaves the item title alone.
				final String separator = System.getProperty("line.separator");
				if (metadata.getSongTitle().length() > 0) {
					title += separator + separator + metadata.getSongTitle();
				}
				// A non-zero getStatus() reads as online. Each figure then follows on its own
				// line: current with unique listeners, peak, max and bitrate.
				status = activity.getString(
						(metadata.getStatus() != 0) ?
						R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator + activity.getString(R.string.metadata_current_listeners,
						metadata.getCurrentListeners(), metadata.getUniqueListeners()) +
					separator + activity.getString(R.string.metadata_peak_listeners,
						metadata.getPeakListeners()) +
					separator + activity.getString(R.string.metadata_max_listeners,
						metadata.getMaxListeners()) +
					separator + activity.getString(R.string.metadata_bitrate,
						metadata.getBitrate());
			}
			activity.showTrackInfo(item, title, "", "", "", status);
		}
	}
	/** Shows a file's tags; a null result still opens the dialog, without them. */
	static class MetadataResultCallback implements TrackInfoListener {
		final Audio23816 activity;
		final AudioItem item;

		MetadataResultCallback(Audio23816 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public void onTrackInfo(TrackInfo track_info) {
			if (track_info != null) {
				activity.showTrackInfo(item, item.getTitle(),
					track_info.getArtist(), track_info.getAlbum(), track_info.getYear(), "");
			}
			else {
				activity.showTrackInfo(item, item.getTitle(), "", "", "", "");
			}
		}
	}
	/** Posted when the asset cannot be opened: the dialog shows only title and description. */
	static class ShowTrackInfoRunnable implements Runnable {
		final Audio23816 activity;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio23816 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public void run() {
			activity.showTrackInfo(item, item.getTitle(), "", "", "", "");
		}
	}
	/**
	 * Posted when the progress dialog is prepared with no pending item: it closes the dialog and
	 * reports failure in a long toast.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		final Audio23816 activity;

		TrackInfoErrorRunnable(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
	/** Posted so the saved scroll offset is restored after the dialog's layout. */
	static class ScrollToRunnable implements Runnable {
		final Audio23816 activity;
		final ScrollView scrollView;

		ScrollToRunnable(Audio23816 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}
		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}
	/**
	 * The OK button clears showingTrackInfo, so onPrepareDialog stops filling the dialog and
	 * onSaveInstanceState no longer saves its scroll offset.
	 */
	static class DialogDismissListener implements DialogInterface.OnClickListener {
		final Audio23816 activity;

		DialogDismissListener(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}
	/**
	 * Back-key or outside-touch cancel of the track-info dialog clears the same flag as OK.
	 */
	static class CancelFlagListener implements DialogInterface.OnCancelListener {
		final Audio23816 activity;

		CancelFlagListener(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}
	/**
	 * Cancelling the progress dialog cancels the running fetch with interruption, forgets the item
	 * and removes the dialog. It does nothing when no task is set.
	 */
	static class CancelTaskListener implements DialogInterface.OnCancelListener {
		final Audio23816 activity;

		CancelTaskListener(Audio23816 activity) {
			this.activity = activity;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
				activity.infoTask = null;
				activity.pendingItem = null;
				activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			}
		}
	}
	/**
	 * Read by TimeBlinkCallback and AudioServiceReceiver; filled lazily by setCurrentTime.
	 */
	TextView currentTime;

	SeekBar seekBar;
	private TextView totalTime;
	private TextView trackTitle;
	private ImageView backgroundImage;
	private ImageButton play;
	private ImageButton pause;
	/**
	 * Last title text. It is saved as StatusText and compared with no_track by
	 * AudioServiceReceiver.
	 */
	String statusText;
	/**
	 * Set by PlayerServiceConnection and kept after disconnection and onStop; only onDestroy nulls
	 * it.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * True from the moment a bind is issued until onStop, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceStartRequested;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Replaced whole by PlaylistManagerReceiver and by the service's copy in onServiceConnected;
	 * null while an expandable playlist is still loading.
	 */
	Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityUtils.getThemeId.
	 */
	int themeIndex = -1;
	private Toast toast = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	private static boolean trackInfoEnabled = true;
	/**
	 * True while the track-info dialog is meant to be shown; saved as ShowingTrackInfo and, once
	 * restored, it makes onCreate load with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. A non-null value is saved as GettingTrackInfo and picked
	 * up again by onPrepareDialog.
	 */
	AudioItem pendingItem;
	boolean timeVisible = false;
	/**
	 * The running info loader, kept so that cancel, onDestroy and CancelTaskListener can stop it.
	 */
	DecodeTask infoTask;
	private SyncCacheTask activeTask;
	
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Shared store for the repeat and shuffle modes, distinct from the getPreferences store that
	 * holds the scroll position.
	 */
	private static final String PREFS_FILENAME = "fr.evdaro.ayatalkursi.AudioActivity";
	private static final String PREF_INDEX = "listIndex";
	private static final String PREF_TOP = "listTop";
	private static final String PREF_STATE = "playerState";
	private static final String PREF_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * ListView state carried from onRestoreInstanceState to onResume, where it is applied once and
	 * cleared.
	 */
	private Parcelable listState;
	private boolean configRetained;
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	boolean needsScrollSync;
	/**
	 * Added to adapter rows to get playlist indices in list clicks and in both context-menu
	 * methods.
	 */
	private int listOffset;
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Decides whether the manager is used at all: in onCreate, in onRestart and for saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Posted to the seek bar after one second while audio is playing to refresh the playback
	 * position.
	 */
	Runnable seekUpdater = new ProgressUpdater(this);
	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this); 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}
	/**
	 * Play gives the service this playlist and asks for the current index, or 0 with no playlist.
	 * Pause and stop only send their action. Prev and next go through the service when it holds
	 * this playlist; otherwise they only move the playlist's cursor and redraw, changing the
	 * selection without playback.
	 */
	public void onClick(View v) {
		if (v != null) {
			final int clicked_id = v.getId();
			if (clicked_id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reloadPlaylist();
					final Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("fr.evdaro.ayatalkursi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (clicked_id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(), null, Audio23816.this, audioService.getClass()));			
				}			
			}
			else if (clicked_id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(), null, Audio23816.this, audioService.getClass()));
				}			
			}
			else if (clicked_id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getPreviousAction(), null, Audio23816.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (clicked_id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getNextAction(), null, Audio23816.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (clicked_id == R.id.indicator_shuffle_box) {
				// The toggle flips on the stored mode, not on the playlist's own mode, and its
				// toast text is fixed in code.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (clicked_id == R.id.indicator_repeat_box) {
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example,
				// two taps from OFF reach ALL_TRACKS.
				RepeatMode repeat_mode = getRepeatMode();
				switch (repeat_mode) {
				case OFF:
					setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean was_handled = false;
		final int context_index = item.getItemId();
		// The item id is the adapter row set by onCreateContextMenu, and position adds listOffset
		// back. An id of -1 goes to the superclass.
		if (context_index != -1) {
			was_handled = true;
			int position = listOffset + context_index;
			switch (item.getGroupId()) {
			case 1:
				// The enable flags are checked again here as well as when the menu is built.
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent share_intent = null;
					if (playlist != null) {
						final AudioItem audio_item = playlist.getItem(position);
						if (audio_item != null) {
							// Share text is built from the chosen row's item, not from what is
							// playing.
							String share_text = describeItem(audio_item);
								if (share_text.length() == 0) {
									share_text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
								}
							share_intent = new Intent(android.content.Intent.ACTION_SEND);
							share_intent.setType("text/plain");
							share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
						}
						else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					if (share_intent != null) {
						startActivity(share_intent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog picks and
			// starts the loader.
			case 6:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if (audio_item != null) {
						AudioStream audio_stream = audio_item.getTrackType();
						if (audio_stream.isLiveStream()) {
							pendingItem = audio_item;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
						else {
							pendingItem = audio_item;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				}
				break;
			// Groups 11 and 12 differ only in the boolean passed as third argument to
			// audioCacheService.download() and as the AUTOPLAY extra; with no bound cache service the
			// same request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if (audio_item != null) {
						boolean is_downloadable = (
							audio_item.isDownloadable()
						);
						if (is_downloadable) {
							// Nothing is requested when the item's stream reports isLiveStream() true, the
							// same test setAsRingtone uses for its live-stream message.
							if (!audio_item.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audio_item.getUri(), false, true);
								}
								else {
									Intent intent = new Intent(
										"fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra(
										"fr.evdaro.ayatalkursi.extra.FROM_URI",
										audio_item.getUri()
									);
									intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if (audio_item != null) {
						boolean is_downloadable = (
							audio_item.isDownloadable()
						);
						if (is_downloadable) {
							if (!audio_item.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audio_item.getUri(), false, false);
								}
								else {
									Intent intent = new Intent(
										"fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra(
										"fr.evdaro.ayatalkursi.extra.FROM_URI",
										audio_item.getUri()
									);
									intent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service: unlike download and delete, it has no intent
			// fallback.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audio_item = playlist.getItem(position);
					if (audio_item != null) {
						audioCacheService.cancelDownload(audio_item.getUri());
					}
				}
				break;
			// Groups 14 and 15 both start the chosen track.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause is sent only when the row is the current track of the service's playlist; any
			// other row is ignored.
			case 16:
				if (
					audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)
				) {
					audioService.reloadPlaylist();
					audioService.setAutoStart(false);
					startService(
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				break;
			// Same guard as group 16, sending the stop action instead.
			case 17:
				if (
					audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)
				) {
					audioService.reloadPlaylist();
					audioService.setAutoStart(false);
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							Audio23816.this,
							audioService.getClass()
						)
					);
				}
				break;
			// For the current track it seeks to 0 and zeroes the cached progress; for any other
			// row it zeroes the cached progress only when the cache service is bound. Rows are
			// redrawn only when something was reset.
			case 18:
				if (
					audioService != null &&
					playlist != null
				) {
					boolean progress_reset = false;
					if (
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					) {
						audioService.reloadPlaylist();
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						progress_reset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						progress_reset = true;
					}
					if (progress_reset) {
						BaseAdapter adapter = (BaseAdapter)Audio23816.this.getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if (audio_item != null) {
						if (audioCacheService != null) {
							// With no bound cache service the delete goes out as an intent naming
							// the URI.
							audioCacheService.deleteItem(audio_item.getUri());
						}
						else {
							Intent intent = new Intent(
								"fr.evdaro.ayatalkursi.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra(
								"fr.evdaro.ayatalkursi.extra.FROM_URI",
								audio_item.getUri()
							);
							startService(intent);
						}
					}
				}
				break;
			default:
				was_handled = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			was_handled = super.onContextItemSelected(item);
		}
		return was_handled;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls are inflated, the buttons wired and the theme applied before the saved
		// state is read. The playlist then comes straight from resources, or from the manager when
		// the playlist is expandable and the manager is idle.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, so the later
			// findViewById lookups work.
			controls.setInflatedId(View.NO_ID);
			final View layout = controls.inflate();
			if (layout == null) {
				controls.setVisibility(View.GONE);
			}
			else {
				final TextView trackTitle =
					(TextView)layout.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// An IllegalArgumentException from ColorParser.parse is swallowed, leaving the
					// layout's own text colour.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {}					
				}
			}
		}
		if (play == null) play = (ImageButton)findViewById(R.id.play);
		if (play != null) play.setOnClickListener(this);
		if (pause == null) pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null) pause.setOnClickListener(this);
		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		final View indicator_shuffle = findViewById(R.id.indicator_shuffle_box);
		if (indicator_shuffle != null)
			indicator_shuffle.setOnClickListener(this);
		final View indicator_repeat = findViewById(R.id.indicator_repeat_box);
		if (indicator_repeat != null)
			indicator_repeat.setOnClickListener(this);
		if (themeIndex == -1) {
			themeIndex = ActivityUtils.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
			ActivityUtils.applyTheme(this, actionBar, themeIndex);
		}
		final ListView list = getListView();
		registerForContextMenu(list);
		// A fresh activity starts with no pending sync of the list to playback.
		needsScrollSync = false;
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(
				backgroundImage,
				getResources(),
				R.drawable.audio23816_background_image);
		}
		boolean getting_track_info = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			// A non-null item means a fetch was under way when the old activity was torn down.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) getting_track_info = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When Audio23816_PlaylistManager.isLoadingOrExpanding() is true nothing is loaded here; the expandable flag
		// is recomputed only on a fresh start because a restored bundle already carries it.
		if (Audio23816_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio23816_track_types,
					R.array.Audio23816_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			// When an expansion is already running, its spinner is shown at once or kept pending
			// until the menu exists.
			if (Audio23816_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio23816_track_types,
				R.array.Audio23816_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load max age is one day (86,400,000 ms) on a normal start, and 0 when a
				// track-info dialog was showing or being fetched.
				loadPlaylist(
					(!showingTrackInfo && !getting_track_info) ? 1000 * 60 * 60 * 24 : 0);
			}
			else {
				// A non-expandable playlist is built with setResources and shown at once; the
				// manager is not involved.
				playlist = new PlaylistBuilder(this).
					setFolder("Audio23816/playlist_233669_62321_23816").
					setResources(
						this,
						R.array.Audio23816_track_files,
						R.array.Audio23816_track_titles,
						R.array.Audio23816_track_descriptions,
						R.array.Audio23816_track_types
					).
					setLoadMode(LoadMode.AUTOMATIC).
					setPlaylistMode(getPlaylistMode()).
					setRepeatMode(getRepeatMode()).
					setOwner(getClass().getName()).
					build();
				refreshList(list);
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		ActivityLifecycle.onCreate(this);
		ActivityUtils.init(this);
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View v,
		ContextMenuInfo menuInfo
	) {
		// The items keep the adapter row as their id, without listOffset, and
		// onContextItemSelected adds it back. The track-info entry needs an item, and the ringtone
		// entry needs a phone; invalid rows get no entries.
		super.onCreateContextMenu(menu, v, menuInfo);		
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audio_item = playlist.getItem(position);
			if (audio_item != null) {
				menu.setHeaderTitle(audio_item.getTitle());
				menu.add(
					6,
					adapterMenuInfo.position,
					0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(
					1,
					adapterMenuInfo.position,
					0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
					2,
					adapterMenuInfo.position,
					0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
					3,
					adapterMenuInfo.position,
					0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
					4,
					adapterMenuInfo.position,
					0,
					R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id; onPrepareDialog fills in its contents on every show.
		final Dialog dialog;
		
		if (id == ABOUT_DIALOG) {
			dialog = AboutDialogs.createAboutDialog(this);
		}
		else if (id == TRACK_INFO_DIALOG) {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info,
				null
			);
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogDismissListener(this)).
				setOnCancelListener(new CancelFlagListener(this)).
				create();
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			final ProgressDialog progress_dialog = new ProgressDialog(this);
			dialog = progress_dialog;
			progress_dialog.setMessage(getString(R.string.getting_track_info));
			progress_dialog.setIndeterminate(true);
			progress_dialog.setOnCancelListener(new CancelTaskListener(this));
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		// The share provider gets an intent built from the state at the moment the menu is
		// created.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				final ShareActionProvider share_action_provider =
					(ShareActionProvider)share_item.getActionProvider();
				share_action_provider.setShareHistoryFileName("share_history.xml");
				share_action_provider.setShareIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	} 
    @Override
	protected void onDestroy() {
		// The fetch task is cancelled, the service reference dropped and the background drawables
		// detached from their view.
		ActivityLifecycle.onDestroy(this);
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative playlist index is ignored.
		final int track_position = position + listOffset;
		if (track_position >= 0) {
			playTrack(track_position);
		}
		super.onListItemClick(l, v, position, id);
	}
    @Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean was_handled = false;
        switch (item.getItemId()) {        	
            case R.id.stop:
    			if (audioService != null) {
    				startService(
    					new Intent(
    						audioService.getStopAction(),
    						null,
    						Audio23816.this,
    						audioService.getClass()
    					)
    				);			
    			}
            	was_handled = true;
                break;
            case R.id.refresh:
            	was_handled = true;
				// The scroll is saved first, so refreshList can restore it once the expanded
				// playlist arrives.
				savePosition();
				expandPlaylist();
            	break;
            case R.id.share:
            	was_handled = true;
				startActivity(createShareIntent());
            	break;
            case R.id.shuffle_mode_on:
            	// The shuffle items leave was_handled false, so ActivityUtils.handleOptionsItem
            	// and the superclass still see them.
            	setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            	break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
	                setRepeatMode(RepeatMode.OFF, null);
	                was_handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
	                setRepeatMode(RepeatMode.ONE_TRACK, null);
	                was_handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
	                setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                was_handled = true;
                }
                break;
            case R.id.goto_current_track:
            	was_handled = true;
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
            	break;
        }
        // Items not handled above go to ActivityUtils.handleOptionsItem and then to the
        // superclass.
        return (was_handled || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}
	@Override
	protected void onPause() {
		ActivityLifecycle.onPause(this);
		super.onPause();
		// The list scroll is saved every time the activity leaves the foreground.
		savePosition();
		configRetained = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. Each section shows its heading, line and text only when its
		// value is non-empty, and is otherwise GONE; an empty title shows track_has_no_title.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(
					R.id.title_text
				);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
 				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(
					R.id.artist_text
				);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
 				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(
					R.id.album_text
				);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
 				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(
					R.id.year_text
				);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
 				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(
					R.id.shoutcast_text
				);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
 				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(
					R.id.description_text
				);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted, so the saved offset is applied after the dialog has laid out its
						// text.
						final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new ScrollToRunnable(this, scrollView)
							);
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// The loader depends on the item: a stream uses ContentLoadTask on getUri(), an item
			// with isAsset() true uses MetadataTask on the asset's file descriptor, any other uses
			// StreamLoadTask on getUri().
			final AudioItem info_item = pendingItem;
			if (info_item != null) {
				final AudioStream audio_stream = info_item.getTrackType();
				if (audio_stream.isLiveStream()) {
					// pendingItem stays set while the loader runs, so a rotation saves it and
					// fetches again.
					pendingItem = info_item;
					final StreamInfoCallback result_callback =
						new StreamInfoCallback(this, info_item);
					final ContentLoadTask stream_task =
						new ContentLoadTask(result_callback);
					infoTask = stream_task;
					stream_task.execute(info_item.getUri());
				}
				else {
					pendingItem = info_item;					
					final MetadataResultCallback tag_callback =
						new MetadataResultCallback(this, info_item);
					if (info_item.isAsset()) {
						final MetadataTask tag_task =
							new MetadataTask(tag_callback);
						infoTask = tag_task;
						try {
							String file_url = info_item.getUri();
							// A screen restored while its playlist still loads has none yet; its folder is
							// the one both builders here set.
							String folder = (playlist != null) ? playlist.getFolder() :
								"Audio23816/playlist_233669_62321_23816";
							String asset_path = (
								folder != null && !"".equals(folder)
							) ? (folder + "/" + file_url) : file_url;
							// For example, folder "F" and URI "a.mp3" open asset "F/a.mp3"; an
							// empty or null folder opens the URI as given.
							tag_task.execute(getAssets().openFd(asset_path));
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch is forgotten and the
							// dialog opens through a post with title and description only.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, info_item));
							}
		    			}
					}
					else {
						final StreamLoadTask stream_task =
							new StreamLoadTask(tag_callback);
						infoTask = stream_task;
						stream_task.execute(info_item.getUri());
					}
				}
			}
			else {
				// With no pending item, the progress dialog is closed again through a post and a
				// failure toast is shown.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The radio items are checked from the stored modes each time the menu opens.
    	MenuItem mode_container = menu.findItem(R.id.shuffle_mode);
    	if (mode_container != null) {
	    	SubMenu mode_submenu = mode_container.getSubMenu();
	    	if (mode_submenu != null) {
	    		final MenuItem mode_item = mode_submenu.findItem(
	    			(getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
    				R.id.shuffle_mode_off : R.id.shuffle_mode_on
    			);
	    		if (mode_item != null) mode_item.setChecked(true);
	    	}
    	}
    	MenuItem repeat_container = menu.findItem(R.id.repeat_mode);
    	if (repeat_container != null) {
	    	SubMenu repeat_submenu = repeat_container.getSubMenu();
	    	if (repeat_submenu != null) {
	    		RepeatMode repeat_mode = getRepeatMode();
	    		int repeat_mode_id = R.id.repeat_mode_off;
	    		switch (repeat_mode) {
	    		case OFF:
	    			repeat_mode_id = R.id.repeat_mode_off;
	    			break;
	    		case ONE_TRACK:
	    			repeat_mode_id = R.id.repeat_mode_single;
	    			break;
	    		case ALL_TRACKS:
	    			repeat_mode_id = R.id.repeat_mode_all;
	    			break;
	    		default:
	    			repeat_mode_id = R.id.repeat_mode_off;
	    			break;
	    		}
	    		final MenuItem repeat_item = repeat_submenu.findItem(repeat_mode_id);
	    		if (repeat_item != null) repeat_item.setChecked(true);
	    	}
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads
		// with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycle.onRestart();
			PlaylistStatus status =
				Audio23816_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, after the adapter has been set, and applied
        // there.
        listState = savedInstanceState.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycle.onResume(this);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys here match those read in onCreate.
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(
				"GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the track-info dialog shows; otherwise the key is
		// not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(
					"TrackInfoScrollY",
					trackInfoScrollY
				);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
			"TrackInfoDescription",
			trackInfoDescription
		);
		savedInstanceState.putBoolean(
			"StartProgressWhenActionReady",
			progressPending
		);
		savedInstanceState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction
		);
		savedInstanceState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable
		);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Binds to the audio service, registers the broadcast receivers and refreshes the seek bar.
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Binds only when no binding exists and none is pending. Each receiver is registered only
		// if its field is null, so onStart never registers one twice before the matching onStop.
		super.onStart();
		ActivityLifecycle.onStart(this);
		ActivityUtils.updateActionBar(getSupportActionBar(), themeIndex);
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			final Intent intent = new Intent(
				"fr.evdaro.ayatalkursi.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("fr.evdaro.ayatalkursi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
				"fr.evdaro.ayatalkursi.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.ayatalkursi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.ayatalkursi.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.ayatalkursi.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.ayatalkursi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
				"fr.evdaro.ayatalkursi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.ayatalkursi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
				"fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.ayatalkursi.Audio23816.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			registerReceiver(playlistManagerReceiver, filter);
		}
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saved only for expandable playlists, and only when Audio23816_PlaylistManager.isSavingOrExpanding() is
		// false.
		if (playlistExpandable) {
			if (!Audio23816_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Any running cache sync task is cancelled with interruption.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so that updateSeekBar and setTrackTitle look them up again
		// after restart.
		trackTitle = null;
		seekBar = null;
		// The spinner is hidden and the pending flag cleared.
		hideRefreshProgress();
		ActivityLifecycle.onStop(this);
	}
	@Override
	protected void onUserLeaveHint() {
	}
}
