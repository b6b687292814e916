/*
 * Owns the in-memory audio cache, a per-URI record of download status, path and progress, and
 * hands slow work to three other services: FileDownloader fetches files, AudioCacheSaver writes
 * the map to a named file and AudioCacheLoader reads one back. Their result broadcasts reach three
 * receivers registered in onCreate, which update the cache and the package-private loading and
 * saving fields directly and rebroadcast outcomes under AudioCache.broadcast actions. requestCache
 * switches files in two asynchronous steps, saving the loaded file first and holding the requested
 * name in pendingFile until the save result arrives.
 */
package fr.evdaro.ayatalkursi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PendingTask
{
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of a file to load once the current save reports back; an empty string means nothing is
     * queued.
     */
    String pendingFile = "";
    /**
     * Name of the file whose contents the cache holds; it stays empty until the first LOADED
     * result, and while empty requestCache loads without saving first.
     */
    String loadedFile = "";
    boolean saving;
    /**
     * Name of the save in flight; AudioCacheSaverReceiver ignores any result for another file.
     * onCreate sets it to empty.
     */
    String savingFile;
    boolean loading;
    /**
     * Name of the load in flight, matched the same way by AudioCacheLoaderReceiver.
     */
    String loadingFile;
    /**
     * Typed as the interface, yet saveCache casts it back to AudioCacheMap to parcel it, so
     * whatever is assigned here must be that class.
     */
    PendingTask cache = new AudioCacheMap();
    AudioCacheListener listener;
    
    /** actions **/
    
    final void broadcastCancelled(String aFile){
      Intent lIntent = new Intent();
      lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.CANCELLED");
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);
      lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILENAME", aFile);
      sendBroadcast(lIntent);
    }

    /**
     * The three ERROR broadcasts share one action and differ only in extras: here FILE is empty,
     * broadcastErrorFile sets FILE to its argument, and broadcastErrorMessage adds ERROR_MESSAGE
     * and puts its status argument in FILE.
     */
    final void broadcastError(){
      Intent lIntent = new Intent();
      lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.ERROR");
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);
      lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILE", "");
      sendBroadcast(lIntent);
    }

    final void broadcastErrorFile(String aFile){
      Intent lIntent = new Intent();
      lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.ERROR");
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);
      lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILE", aFile);
      sendBroadcast(lIntent);
    }
    
    final void broadcastErrorMessage(String aStatus, String aMessage){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.ERROR");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.ERROR_MESSAGE", aMessage);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILE", aStatus);
        sendBroadcast(lIntent);
      }

    final void broadcastDownloading(String aUri, String aPath){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.DOWNLOADING");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.TO_PATH", aPath);
        sendBroadcast(lIntent);
    }
      
    final void broadcastDeleted(String aUri, String aPath){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.DELETED");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.TO_PATH", aPath);
        sendBroadcast(lIntent);
      }
      
      final void broadcastDownloaded(String aUri, String aPath, boolean play){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.DOWNLOADED");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.TO_PATH", aPath);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", play);
        sendBroadcast(lIntent);
      }
      
      /**
       * The status travels as the enum constant's name string.
       */
      final void broadcastStatus(String aFile, CacheStatus aStatus){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.STATUS_CHANGE");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.STATUS", aStatus.name());
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILE", aFile);
        sendBroadcast(lIntent);
      }

      final void broadcastLoaded(String aFile){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.LOADED");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILENAME", aFile);
        sendBroadcast(lIntent);
      }

      final void broadcastSaved(String aFile){
        Intent lIntent = new Intent();
        lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.SAVED");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILENAME", aFile);
        sendBroadcast(lIntent);
      }
      
      /**
       * Starts an asynchronous load whose result arrives through AudioCacheLoaderReceiver. A
       * second request for the file already loading is dropped. A request for a different file
       * overwrites loadingFile, so the earlier load's result no longer matches and is ignored.
       */
      final void loadCache(String aFileName){
          if(aFileName == null || (aFileName.length() == 0)) return;
          if(cache == null) return;
          if(aFileName.equals(loadingFile)) return;
          Intent lIntent = new Intent(this, AudioCacheLoader.class);
          lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILENAME", aFileName);
          loading = true;
          loadingFile = aFileName;
          startService(lIntent);
          // Loading the queued file satisfies the queue, so it is cleared here as well as by the
          // receivers.
          if(aFileName.equals(pendingFile)){
            pendingFile = "";
          }
      }

      /**
       * Parcels the whole map into the intent for the saver service; the outcome returns through
       * AudioCacheSaverReceiver. A request repeating the name of the save in flight is ignored,
       * and an empty name, as when nothing has been loaded, saves nothing.
       */
      private void saveCache(String aFileName){
          if(aFileName == null || (aFileName.length() == 0)) return;
          if(cache == null) return;
          if(aFileName.equals(savingFile)) return;
          Intent lIntent = new Intent(this, AudioCacheSaver.class);
          lIntent.putExtra("fr.evdaro.ayatalkursi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
          lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FILENAME", aFileName);
          saving = true;
          savingFile = aFileName;
          startService(lIntent);
        }

      /**
       * Returns true when the request is settled from disk or handed to FileDownloader, and false
       * when there is no cache, no URI or no network; true does not mean the file has arrived.
       * Example: a cached URI whose file still exists, with aOverwrite false, is marked READY and
       * answered with ALREADY_IN_CACHE at once. If its file has vanished, the code falls through
       * and downloads it again when online.
       */
      public final boolean download(String aUri, boolean aOverwrite, boolean play){
          if(cache == null) return false;
          if(aUri == null || (aUri.length() == 0)) return false;
          if(!aOverwrite && cache.isCached(aUri)){
            String lFile = cache.getPath(aUri);
            if(new File(lFile).exists()){
              cache.setStatus(aUri, CacheStatus.READY);
              Intent lIntent = new Intent();
              lIntent.setAction("fr.evdaro.ayatalkursi.AudioCache.broadcast.ALREADY_IN_CACHE");
              lIntent.addCategory(Intent.CATEGORY_DEFAULT);
              lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
              lIntent.putExtra("fr.evdaro.ayatalkursi.extra.TO_PATH", lFile);
              lIntent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", play);
              sendBroadcast(lIntent);
              return true;
            }
          }
          boolean lConnected = NetworkUtils.isConnected();
          if(lConnected){
            // The entry is marked QUEUED and given a path from createPath before the downloader
            // starts; FileDownloaderReceiver then moves it to DOWNLOADING and DOWNLOADED as
            // broadcasts arrive.
            cache.setStatus(aUri, CacheStatus.QUEUED);
            File lCacheDir = new File(cache.getCacheDirPath());
            lCacheDir.mkdirs();
            String lFile = cache.createPath(aUri);
            cache.setPath(aUri, lFile);
            Intent lIntent = new Intent(this, FileDownloader.class);
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.TO_PATH", cache.getPath(aUri));
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.ACCEPT_HEADER", "audio/*");
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", play);
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.OVERWRITE", aOverwrite);
            ArrayList<String> lMime = new ArrayList<String>();
            lMime.add("text/html");
            lIntent.putStringArrayListExtra("fr.evdaro.ayatalkursi.extra.UNACCEPTABLE_MIME_TYPES", lMime);
            startService(lIntent);
            return true;
          }
          return false;
        }

      /**
       * Returns false when there is no cache, URI, network connection or cache entry, and true
       * otherwise, even when the entry has no path and nothing changes. A file still on disk is
       * deleted in the background. A missing file only resets the entry to not downloaded and
       * READY straight away.
       */
      public final boolean deleteItem(String aUri){
          if(cache == null) return false;
          if(aUri == null || (aUri.length() == 0)) return false;
          boolean lConnected = NetworkUtils.isConnected();
          if(!lConnected) return false;
          if(!cache.isCached(aUri)) return false;
          final String lPath = cache.getPath(aUri);
          if(lPath != null && (lPath.length() > 0)){
            File lFile = new File(lPath);
            if(lFile.exists()){
              // the file is removed in the background; the callback updates the cache entry
              FileDeleteTask lTask = new FileDeleteTask(new FileDeleteCallback(this, aUri, lPath));
              lTask.execute(lPath);
            } else {
              cache.setDownloaded(aUri, false);
              cache.setStatus(aUri, CacheStatus.READY);
            }
          }
          return true;
        }
      
      /**
       * Only an entry whose status is DOWNLOADING gets a CANCEL request; a QUEUED entry is left
       * alone. The downloader's CANCELLED broadcast later sets the status through
       * FileDownloaderReceiver.
       */
      public final void cancelDownload(String aUri){
          if(cache == null) return;
          if(aUri == null || (aUri.length() == 0)) return;
          CacheStatus lStatus = cache.getStatus(aUri);
          if (lStatus == CacheStatus.DOWNLOADING) {
            Intent lIntent = new Intent("fr.evdaro.ayatalkursi.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            lIntent.putExtra("fr.evdaro.ayatalkursi.extra.FROM_URI", aUri);
            startService(lIntent);
          }
        }

      /**
       * Example: with nothing loaded, requestCache("a") loads "a" directly. With "a" loaded,
       * requestCache("b") queues "b" in pendingFile and saves "a"; the saver receiver loads "b"
       * once that save ends in any way. Asking for the loaded "a" again just drops any queued
       * file. loadedFile changes only when the load result arrives.
       */
      public final void requestCache(String aFileName){
          if(aFileName == null || (aFileName.length() == 0)) return;
          if(loadedFile == null || (loadedFile.length() == 0)) {
             loadCache(aFileName);
          } else {
            if(!(aFileName.equals(loadedFile))){
              pendingFile = aFileName;
              saveCache(loadedFile);
            } else {
              pendingFile = "";
            }
          }
        }
      
      
      /** properties **/

      @Override
      public final void setItem(String aUri, int aCurrent, CacheStatus aStatus){
          // Each accessor below forwards to the map. After onDestroy has set cache to null, each
          // returns a neutral value instead: nothing, false, an empty string, NONE or an empty
          // item.
          if(cache == null) return;
          cache.setItem(aUri, aCurrent, aStatus);
        }

      @Override
      public final void setStatus(String aUri, CacheStatus aStatus){
          if(cache == null) return;
          cache.setStatus(aUri, aStatus);
        }

      @Override
    public final boolean isKnown(String aUri) {
        if(cache == null) return false;
        return cache.isKnown(aUri);
      }

      @Override
    public final void setPath(String aUri, String aPath) {
        if(cache == null) return;
        cache.setPath(aUri, aPath);
        
      }
      
      @Override
    public final void setProgress(String aUri, int aCurrent) {
        if(cache == null) return;
        cache.setProgress(aUri, aCurrent);
      }

      @Override
    public final String getFileName(String aFileName) {
        if(cache == null) return "";
        return cache.getFileName(aFileName);
      }

      @Override
    public final String getCacheDirPath() {
        if(cache == null) return "";
        return cache.getCacheDirPath();
      }

      @Override
    public final String getPath(String aUri) {
        if(cache == null) return "";
        return cache.getPath(aUri);
      }
      
      @Override
    public final void setDownloaded(String aUri, boolean aDownloaded) {
        if(cache == null) return;
        cache.setDownloaded(aUri, aDownloaded);
      }
      
      @Override
    public final CacheStatus getStatus(String aUri) {
        if(cache == null) return CacheStatus.NONE;
        return cache.getStatus(aUri);
      }
      
      @Override
    public final boolean isCached(String aUri) {
        if(cache == null) return false;
        return cache.isCached(aUri);
      }

      @Override
    public final String createPath(String aUri) {
        if(cache == null) return "";
        return cache.createPath(aUri);
      }
      
      @Override
    public final void setListener(AudioCacheListener aListener) {
        // The listener is kept on the service; the map's own listener is set in onCreate.
        listener = aListener;
      }

      @Override
      public final CacheItem getItem(String aUri) {
          if(cache == null) return CacheItem.empty();
        return cache.getItem(aUri);
      }

      @Override
    public IBinder onBind(Intent aIntent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder(this);
      }
      
      @Override
      public boolean onUnbind(Intent aIntent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
      }

      /** lifecycle **/
      
      @Override
    public void onCreate() {
        // A null cache or the shared EMPTY map is replaced with a fresh map, so the listener set
        // next and later calls work on a real map.
        if(cache == null || (cache == AudioCacheMap.EMPTY)){
          cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // The null checks keep a receiver from being registered twice.
        if(downloaderReceiver == null){
          IntentFilter lFilter = new IntentFilter("fr.evdaro.ayatalkursi.FileDownloader.broadcast.DOWNLOADED");
          lFilter.addAction("fr.evdaro.ayatalkursi.FileDownloader.broadcast.DOWNLOADING");
          lFilter.addAction("fr.evdaro.ayatalkursi.FileDownloader.broadcast.CANCELLED");
          lFilter.addAction("fr.evdaro.ayatalkursi.FileDownloader.broadcast.ERROR");
          lFilter.addCategory(Intent.CATEGORY_DEFAULT);
          downloaderReceiver = new FileDownloaderReceiver(this);
          if(downloaderReceiver != null){
            registerLocalReceiver(downloaderReceiver, lFilter);
          }
        }
        if(saverReceiver == null){
          IntentFilter lFilter = new IntentFilter("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.SAVED");
          lFilter.addAction("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.CANCELLED");
          lFilter.addAction("fr.evdaro.ayatalkursi.AudioCacheSaver.broadcast.ERROR");
          lFilter.addCategory(Intent.CATEGORY_DEFAULT);
          saverReceiver = new AudioCacheSaverReceiver(this);
          if(saverReceiver != null){
            registerLocalReceiver(saverReceiver, lFilter);
            // Save and load state start idle, with empty names for the receivers to compare
            // against.
            saving = false;
            savingFile = "";
          }
        }
        if(loaderReceiver == null){
          IntentFilter lFilter = new IntentFilter("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.LOADED");
          lFilter.addAction("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.CANCELLED");
          lFilter.addAction("fr.evdaro.ayatalkursi.AudioCacheLoader.broadcast.ERROR");
          lFilter.addCategory(Intent.CATEGORY_DEFAULT);
          loaderReceiver = new AudioCacheLoaderReceiver(this);
          if(loaderReceiver != null){
            registerLocalReceiver(loaderReceiver, lFilter);
            loading = false;
            loadingFile = "";
          }
        }
      }
      
      /**
       * On Android 13 and later a runtime receiver takes an export flag; RECEIVER_NOT_EXPORTED
       * keeps broadcasts from other apps out, while this app's own services still reach it.
       */
      private void registerLocalReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
          registerReceiver(aReceiver, aFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(aReceiver, aFilter);
        }
      }
      
      @Override
    public void onDestroy() {
        if(downloaderReceiver != null){
          unregisterReceiver(downloaderReceiver);
          downloaderReceiver = null;
        }
        if(saverReceiver != null){
          unregisterReceiver(saverReceiver);
          saverReceiver = null;
          saving = false;
          savingFile = "";
        }
        if(loaderReceiver != null){
          unregisterReceiver(loaderReceiver);
          loaderReceiver = null;
          loading = false;
          loadingFile = "";
        }
        // savingFile was reset to empty just above, so this save is not dropped as a duplicate. It
        // must run before cache is set to null, because saveCache returns early on a null cache.
        // Its result is not handled here, since the saver receiver is already unregistered.
        saveCache(loadedFile);
        if(cache != null){
          cache.setListener(null);
        }
        cache = null;
      }
      
      @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aId) {
        // The action selects the work; START only brings the service up and SET_ITEM does nothing.
        final String lAction = aIntent.getAction();
        if(!lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.START")){
          if(lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.SAVE_CACHE")){
              String lFileName = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
              if(lFileName == null || (lFileName.length() == 0)){
                // A missing or empty FILENAME falls back to the default cache file name, for both
                // save and load.
                lFileName = "fr.evdaro.ayatalkursi_cache.dat";
              }
              saveCache(lFileName);
          } else if(lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.LOAD_CACHE")){
              String lFileName = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FILENAME");
              if(lFileName == null || (lFileName.length() == 0)){
                lFileName = "fr.evdaro.ayatalkursi_cache.dat";
              }
              // This load goes straight to loadCache, without the save-first step of requestCache.
              loadCache(lFileName);
          } else if(lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.SET_ITEM")){
          } else if(lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.DOWNLOAD")){
              String lUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
              boolean lOverwrite = aIntent.getBooleanExtra("fr.evdaro.ayatalkursi.extra.OVERWRITE", false);
              boolean play  = aIntent.getBooleanExtra("fr.evdaro.ayatalkursi.extra.AUTOPLAY", false);
              download(lUri, lOverwrite, play);
          } else if(lAction.equals("fr.evdaro.ayatalkursi.AudioCache.action.DELETE")){
              String lUri = aIntent.getStringExtra("fr.evdaro.ayatalkursi.extra.FROM_URI");
              deleteItem(lUri);
          }
        }
        // With START_NOT_STICKY, if the process is killed Android does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
      }

}
