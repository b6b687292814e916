/*
 * Reconciles, on a background thread, the cache service's entries for the Audio23817 playlist with
 * the cache settings and the playback service. Both loops walk the playlist by index, skip null
 * items and stop early once cancelled. With a playback service, queued entries may be downloaded,
 * playing or streaming marks are reset and the current item's status is set; without one, only the
 * downloaded flags are checked. The Boolean result tells onPostExecute whether to refresh the
 * list.
 */
package fr.evdaro.ayatalkursi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache flags and playback status of the playlist items in line
 * with the cache settings and the audio service.
 */
final class SyncCacheTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground dereferences it without a null check.
     */
    Audio23817 audioActivity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        int i = 0;
        // Without both a playlist and a cache service nothing is checked, and the result is false.
        if (this.audioActivity.playlist != null && this.audioActivity.audioCacheService != null) {
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.audioActivity.audioService != null) {
                // The service's current item is used only when it plays this same playlist;
                // otherwise AudioItem.empty() is compared against each item.
                boolean playingThisPlaylist = this.audioActivity.playlist.isSamePlaylist(this.audioActivity.audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? this.audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.audioActivity.playlist.getCount();
                while (i < count && !isCancelled()) {
                    AudioItem item = this.audioActivity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.audioActivity.audioCacheService.isKnown(key)) {
                            CacheItem cacheItem = this.audioActivity.audioCacheService.getItem(key);
                            // An entry marked cached loses its downloaded flag when caching is off
                            // or the screen no longer reports the key as cached.
                            if (cacheItem.isCached() && !(cachingEnabled && this.audioActivity.isCached(key))) {
                                this.audioActivity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is downloadable and not local.
                            if (autoDownload && status == CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLocal()) {
                                    this.audioActivity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                this.audioActivity.audioCacheService.setStatus(key, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the player: STREAMING while a stream
                        // plays, PLAYING for other playback and PAUSED when paused. A stopped
                        // player leaves it unchanged, and this runs even for keys the cache
                        // service does not know.
                        if (playingThisPlaylist && isCurrent) {
                            if (this.audioActivity.audioService.isPlaying()) {
                                if (this.audioActivity.audioService.isStreaming()) {
                                    this.audioActivity.audioCacheService.setStatus(key, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    this.audioActivity.audioCacheService.setStatus(key, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audioActivity.audioService.isPaused()) {
                                this.audioActivity.audioCacheService.setStatus(key, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int count = this.audioActivity.playlist.getCount();
                while (i < count && !isCancelled()) {
                    AudioItem item = this.audioActivity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.audioActivity.audioCacheService.isKnown(key) && this.audioActivity.audioCacheService.getItem(key).isCached() && !(cachingEnabled && this.audioActivity.isCached(key))) {
                            this.audioActivity.audioCacheService.setDownloaded(key, false);
                            changed = true;
                        }
                    }
                    i++;
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // A cancelled task or a run with no changes leaves the list as it is.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) audioActivity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
