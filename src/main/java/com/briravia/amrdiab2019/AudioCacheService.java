/*
 * Keeps the app's audio cache map and coordinates the background services that save, load and
 * download around it. The public CacheStore calls delegate to the current map, while download and
 * deleteCachedFile update entries and hand the file work to FileDownloader or FileDeleteTask.
 * requestCacheLoad switches cache files by saving the current one first and parking the new name
 * in pendingFile. Receivers registered in onCreate feed results back; the saver and loader
 * receivers do so through the package-visible fields cache, cacheFile, pendingFile, saving,
 * loading and their file names, and rebroadcast each outcome to the app. onDestroy unregisters
 * them, saves, and drops the map.
 */
package com.briravia.amrdiab2019;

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

/**
 *
 * AudioCacheService is a service which manages downloading and deleting audio files
 * as well as caching of information about them. It holds a cache which keeps
 * information about local availability and status of audio files.
 * The cache is saved to a file and loaded back again by separate services.
 *
 * Downloads are handed to the FileDownloader service; results are broadcast back to the app.
 *
 */

public class AudioCacheService extends Service implements CacheStore{

    /**
     * The live map; it is null only after onDestroy, and AudioCacheLoaderReceiver replaces it with
     * each successfully loaded map.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Name of the file the current map was loaded from; it stays empty until a load succeeds and
     * is the file that requestCacheLoad and onDestroy save back to.
     */
    String cacheFile = "";
    /**
     * File requested while the current cache is being saved; the saver receiver loads it once that
     * save ends, and it is empty when nothing waits.
     */
    String pendingFile = "";

    /**
     * In-flight save and load, matched against the FILENAME extra of incoming results; the names
     * are reset to empty when the receivers are registered and when an operation ends.
     */
    boolean saving;
    String savingFile;
    boolean loading;
    String loadingFile;

    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    CacheListener listener;

    /**
     * The CacheStore methods below, except setListener, forward to cache and, while cache is null,
     * return a neutral value (CacheItem.empty(), an empty string, false or CacheStatus.NONE) or,
     * for setters, do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        else {
            return "";
        }
    }

    /**
     * Stores the listener on the service only; the map keeps the listener given to it in onCreate
     * or by the loader receiver.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        else {
            return false;
        }
    }

    @Override
    public final void setPriority(String uri, int priority) {
        if (cache != null) {
            cache.setPriority(uri, priority);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, int priority, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(uri, priority, status);
        }
    }

    @Override
    public final void setAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.hasFile(uri);
        }
        else {
            return false;
        }
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        else {
            return CacheStatus.NONE;
        }
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        else {
            return "";
        }
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        else {
            return "";
        }
    }

    @Override
    public final String generatePath(String uri) {
        if (cache != null) {
            return cache.generatePath(uri);
        }
        else {
            return "";
        }
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so other apps cannot send to
     * it; older releases are registered without a flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Shares the ERROR action with broadcastFileError and broadcastErrorMessage; this variant
     * carries an empty FILE extra and is what the saver and loader receivers send when a cache
     * file operation fails.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILE", "");
        sendBroadcast(intent);
    }

    //starts service to save cache
    private void saveCache(String file) {
        // Skips an empty name, a missing map, or a save already running for the same file. saving
        // and savingFile are set before the start so AudioCacheSaverReceiver can match the result,
        // and the whole map travels as a parcelable extra.
        if (file == null || file.length() == 0 || cache == null || file.equals(savingFile)){
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.briravia.amrdiab2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        saving = true;
        savingFile = file;
        startService(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    //starts service to load cache
    final void loadCache(String file) {
        // Same guards as saveCache; only the filename is sent, and AudioCacheLoader returns the
        // map in its LOADED broadcast. Clearing pendingFile afterwards stops the saver receiver
        // from starting the same load a second time.
        if (file == null || file.length() == 0 || cache == null || file.equals(loadingFile)){
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(intent);
        if (file.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", path);
        intent.putExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, such as "QUEUED", so a receiver can rebuild it
     * with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.STATUS", status.name());
        intent.putExtra("com.briravia.amrdiab2019.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.amrdiab2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.briravia.amrdiab2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Three cases: nothing is loaded yet, so the file loads directly; a different file is loaded,
     * so it is saved first and the saver receiver loads the request afterwards; or the same file
     * is loaded, so any queued switch is dropped. Example: with cacheFile "a", a request for "b"
     * sets pendingFile "b" and calls saveCache("a"); a request for "a" before that save ends
     * resets pendingFile to "", and only the save runs.
     */
    public final void requestCacheLoad(String file) {
        if (file == null || file.length() == 0) {
            return;
        }
        if (cacheFile == null || cacheFile.length() == 0) {
            //i.e. nothing loaded so just load what's needed
            loadCache(file);
        }
        else if (!file.equals(cacheFile)){
            //save the current cache first; the requested one is loaded once saving ends
            pendingFile = file;
            // If a save of cacheFile is already running, saveCache returns early, and the result
            // of that running save still triggers the pending load.
            saveCache(cacheFile);
        }
        else {
            //ignore all en-queued requests for loading
            pendingFile = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING leads to a CANCEL request to FileDownloader; QUEUED and every
     * other status leave the entry as it is.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = cache.getStatus(uri);
            if (status == CacheStatus.QUEUED) {
                //the download hasn't started
            }
            else if (status == CacheStatus.DOWNLOADING) {
                //start the service to cancel the download
                Intent intent = new Intent("com.briravia.amrdiab2019.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * This returns false for a missing cache, an empty uri, no connectivity, or no cached file.
     * Otherwise it returns true, including when the file was already gone and the entry was reset.
     * Work on an existing file runs asynchronously in FileDeleteTask.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }
        // Deleting needs both connectivity and an entry with a file; if either is missing the
        // method returns false without touching the entry.
        if (ConnectivityChecker.isAvailable() && cache.hasFile(uri)) { //the file was downloaded to cache dir
            String path = cache.getPath(uri);
            if (path != null && path.length() > 0 ) {
                //now check if there is such a file
                File f = new File(path);
                if (f.exists()) {
                    // The callback receives this service with the uri and path, since the delete
                    // completes only after this method has already returned true.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, uri, path));
                    task.execute(path);
                } else {
                    //something's off so clean up cache
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheStatus.READY);
                }
            }
        }
        else {
            return false;
        }
        return true;
    }
    /**
     * Returns false for a missing map or an empty uri, or when a fresh download is needed while
     * offline; returns true once the file is known to be present or the downloader has been
     * started.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if ((cache == null) || (uri == null)|| (uri.length() == 0)) {
            return false;
        }
        // Without overwrite, a file already on disk is reused: its entry goes to READY and
        // ALREADY_IN_CACHE is broadcast, with no connectivity needed. An entry whose file has
        // vanished falls through to a new download.
        if (!overwrite) {
            //check if already in cache
            if (cache.hasFile(uri)) {
                //make sure file is there
                String path = cache.getPath(uri);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.briravia.amrdiab2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
                    intent.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", path);
                    intent.putExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        // Checked only after the cache shortcut, so an offline device still gets ALREADY_IN_CACHE
        // for files it holds; when offline, the entry is left unchanged.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        //now start service to download file
        cache.setStatus(uri, CacheStatus.QUEUED);
        //create the directory if necessary
        File f = new File(cache.getCacheDirPath());
        // mkdirs returns false when the directory already exists, and its result is not checked,
        // so an existing directory does not stop the download.
        f.mkdirs();
        //now generate complete path for file
        String path = cache.generatePath(uri);
        // The generated path is stored in the entry first and read back for TO_PATH, so the
        // downloader and later getPath calls agree on the location.
        cache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.briravia.amrdiab2019.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.briravia.amrdiab2019.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.briravia.amrdiab2019.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        return true;
    }

    @Override
    public void onCreate() {
        //make sure cache is initialized
        if (cache == null || cache == AudioCacheMap.empty) {
            cache = new AudioCacheMap();
        }
        // The check above also replaces the shared AudioCacheMap.empty instance, so the listener
        // attached here lands on a fresh map rather than on that shared one.
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is registered only while its field is null; the saver and loader blocks
        // also reset their in-flight flags, so the service starts with no save or load pending.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravia.amrdiab2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briravia.amrdiab2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briravia.amrdiab2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briravia.amrdiab2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        //save cache
        saveCache(cacheFile);

        // saveCache returns early when cacheFile is empty, so a service that never loaded a cache
        // writes nothing. After the listener is detached, cache becomes null and the delegating
        // methods return their neutral values.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when no FILENAME is
        // given. LOAD_CACHE calls loadCache directly rather than requestCacheLoad, so the current
        // map is not saved first.
        String action = intent.getAction();
        if (action.equals("com.briravia.amrdiab2019.AudioCache.action.START")) {
            //nothing to do
        }
        else if (action.equals("com.briravia.amrdiab2019.AudioCache.action.SAVE_CACHE")) {
            //save cache to serialized file
            String filename = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.briravia.amrdiab2019_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.briravia.amrdiab2019.AudioCache.action.LOAD_CACHE")) {
            //load from serialized file
            String filename = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.briravia.amrdiab2019_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.briravia.amrdiab2019.AudioCache.action.SET_ITEM")) {
            //nothing to do
        }
        else if (action.equals("com.briravia.amrdiab2019.AudioCache.action.DOWNLOAD")) {
            //download the file
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.briravia.amrdiab2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.briravia.amrdiab2019.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

}
