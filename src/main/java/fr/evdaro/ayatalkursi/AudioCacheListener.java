/*
 * Callback through which the cache map reports each status change of a track.
 */
package fr.evdaro.ayatalkursi;

interface AudioCacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
