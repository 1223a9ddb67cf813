/*
 * Runs the audio cache as an Android service: it holds a map of cache entries keyed by source URI,
 * starts separate services to download files and to load, save or update cache files, and reports
 * each result as a local broadcast. Requests come in as start intents through onStartCommand or as
 * direct calls through the binder. Results come back as local broadcasts to four inner receivers,
 * registered in onCreate, which update the current map, the pending-download set and the
 * foreground task count. A static registry maps cache filenames to map instances: startSaver
 * registers a map under its name before the saver starts, and the loader receiver fetches the
 * loaded map by name. Each queued download raises a task count and puts the service in the
 * foreground; when the count reaches zero, the cache is saved if it changed and the foreground
 * notification is removed.
 */
package com.brivitix.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brivitix.acc.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the AudioCache calls on a single current map held in cache; every public accessor falls
 * back to an empty or false result once onDestroy has cleared that map.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and cleared in onDestroy, so a second onCreate on the same instance cannot
     * register a receiver twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Stamped by the status listener and after each load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and then to the time that save started, not the time it
     * finished.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in progress, kept so the saver receiver can turn it into
     * lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Number of queued downloads whose result has not arrived yet; each end handler lowers it and
     * clamps it at zero before saving and leaving the foreground.
     */
    private int activeTaskCount;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same ongoing notification rather than
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file being saved, or empty when no save is running; saver results for any
     * other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or empty; startLoader will not start a second load of
     * the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Cache file that the current map belongs to; empty means no file has been selected yet, which
     * selectFile treats as a case that merges.
     */
    private String currentFilename = "";
    /**
     * Filename waiting to be loaded; the saver receiver starts its load once the running save
     * ends, and startLoader and a matching load clear it.
     */
    private String pendingFilename = "";

    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Keys of downloads queued or reported as downloading by this instance; created on first use
     * and set back to null whenever the last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional second listener, told of each status change after the local broadcast has been
     * sent; null means no one else is told.
     */
    private StatusListener externalListener;

    /**
     * Static, so registered maps are shared by every instance of the service; created on the first
     * registration with a non-blank name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns each deletion result reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast that carries a localized message naming the file.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String file, boolean deleted) {
            if (deleted)  {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Placeholder map used until a file is selected; selectCacheFile and the loader receiver
     * replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Attached to each map that becomes current, so any status change on the current map marks the
     * cache as unsaved before the change is broadcast by enum name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, Status status) {
            lastChangeTime = System.currentTimeMillis();

            localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory("android.intent.category.DEFAULT")
                    .putExtra("com.brivitix.acc.extra.STATUS", status.name())
                    .putExtra("com.brivitix.acc.extra.FILE", filename));

            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Every map this service creates starts with this capacity.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * ArraySet ignores duplicates, so a key that is queued and then reported as DOWNLOADING still
     * appears once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)   {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every call adds one task and reposts the same notification id, so the queued downloads share
     * one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Blank names are ignored. A non-null map is stored under the name, replacing any earlier one,
     * and a null map removes the name; for example, registering ("a", null) after ("a", m) leaves
     * no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)    {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)  {
                if (cacheMap != null)  {
                    cacheMaps.put(filename, cacheMap);
                } else  {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a blank name, before any registration, or for a name that was never
     * registered or was removed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null)  {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Records a "notfound_" flag for the filename in the service's private preferences;
     * mergeAndDeleteCache reads the flag so it never asks for that file again. apply writes the
     * change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)  {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * by that name. A second request for the file already being saved does nothing until the first
     * save reports back.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.brivitix.acc.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * If the filename has no registered map, a new empty map becomes current and a load is started
     * to fill it. Otherwise the registered map takes over the callbacks and becomes current. When
     * mergeCaches is set, the previous map's entries are merged into it first; for example,
     * entries added before any file was chosen join the first file selected.
     */
    private void selectCacheFile(String filename, boolean mergeCaches) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null)   {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;

            // Merging is skipped when the registered map is the current one, since merging a map
            // into itself has no use.
            if ((mergeCaches) && (cache != null) && (cacheMap != cache))   {
                cacheMap.merge(cache);
            }

            cache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * A blank name or a load already running for the same name is ignored. Starting the load also
     * settles any pending request for that file, so the saver receiver will not start it again.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.brivitix.acc.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);

            if (filename.equals(pendingFilename))   {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename, such as a
     * name given in a SAVE_CACHE intent.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Example: a status changes at 1000 ms and a save that started at 900 ms reports SAVED, so
     * lastSaveTime is 900 and the cache still counts as changed.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last save
     * started.
     */
    private void saveCacheIfChanged()   {
        if (hasUnsavedChanges())  {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates from Android O
     * onward; the notification is ongoing and alerts only once, so repeated progress updates stay
     * quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()   {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a load, save or download
     * fails without its own message.
     */
    void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.ERROR")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FILE", ""));
    }

    /**
     * Error broadcast carrying a readable message and the key or filename it concerns.
     */
    void broadcastErrorMessage(String key, String message) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.ERROR")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.ERROR_MESSAGE", message)
                .putExtra("com.brivitix.acc.extra.FILE", key));
    }

    /**
     * Reports a finished download: the key goes out as FROM_URI and the local path as TO_PATH.
     */
    void broadcastDownloaded(String uri, String file) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.DOWNLOADED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FROM_URI", uri)
                .putExtra("com.brivitix.acc.extra.TO_PATH", file));
    }

    /**
     * Cancellation broadcast for a load or save, carrying the cache filename.
     */
    void broadcastCancelled(String key) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.CANCELLED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FILENAME", key));
    }

    /**
     * Sent by download when the entry is marked downloaded and its file still exists, so no
     * download is started.
     */
    void broadcastAlreadyInCache(String uri, String file) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FROM_URI", uri)
                .putExtra("com.brivitix.acc.extra.TO_PATH", file));
    }

    /**
     * Sent after an item's file was deleted, whether by the map or by deleteItem.
     */
    void broadcastDeleted(String uri, String file) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.DELETED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FROM_URI", uri)
                .putExtra("com.brivitix.acc.extra.TO_PATH", file));
    }

    /**
     * Tells listeners that a cache file finished loading, including a merge-and-delete load.
     */
    void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.LOADED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FILENAME", filename));
    }

    /**
     * Forwards the downloader's DOWNLOADING report for a key accepted by FileDownloaderReceiver.
     */
    void broadcastDownloading(String uri, String file) {
        localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.DOWNLOADING")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.brivitix.acc.extra.FROM_URI", uri)
                .putExtra("com.brivitix.acc.extra.TO_PATH", file));
    }

    /**
     * Null-tolerant test: false when no downloads are tracked or the key is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance, so clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Static, so every map created afterwards places its files under the app cache directory
        // in an "audio" folder.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        // ConnectionUtils needs a context before download or deleteItem call isConnected.
        ConnectionUtils.context = getApplicationContext();

        // Notification channels exist only from API 26; older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The low-importance channel shows nothing on the lock screen and uses no badge,
            // lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so status changes
        // always have a map of this service's own to land in.
        if (cache == null || cache == AudioCacheMap.EMPTY)  {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // The field initializer does not attach the listener, so the first map gets it here.
        cache.statusListener = statusListener;

        // Receives the downloader's status, progress and end broadcasts for every download this
        // service started.
        if (downloaderReceiver == null) {
            IntentFilter downloadfilter = new IntentFilter("com.brivitix.acc.FileDownloader.broadcast.DOWNLOADED");
            downloadfilter.addAction("com.brivitix.acc.FileDownloader.broadcast.DOWNLOADING");
            downloadfilter.addAction("com.brivitix.acc.FileDownloader.broadcast.PROGRESS");
            downloadfilter.addAction("com.brivitix.acc.FileDownloader.broadcast.CANCELLED");
            downloadfilter.addAction("com.brivitix.acc.FileDownloader.broadcast.ERROR");
            downloadfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadfilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savefilter = new IntentFilter("com.brivitix.acc.AudioCacheSaver.broadcast.SAVED");
            savefilter.addAction("com.brivitix.acc.AudioCacheSaver.broadcast.CANCELLED");
            savefilter.addAction("com.brivitix.acc.AudioCacheSaver.broadcast.ERROR");
            savefilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savefilter);
                // Clears any save state left from before, so the next save request is not blocked
                // by a stale name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadfilter = new IntentFilter("com.brivitix.acc.AudioCacheLoader.broadcast.LOADED");
            loadfilter.addAction("com.brivitix.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadfilter.addAction("com.brivitix.acc.AudioCacheLoader.broadcast.CANCELLED");
            loadfilter.addAction("com.brivitix.acc.AudioCacheLoader.broadcast.ERROR");
            loadfilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadfilter);
                // Cleared for the same reason, so the next load request can start.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Receives results from AudioCacheUpdater, which records downloads that belong to
            // cache files other than the current one.
            IntentFilter updatefilter = new IntentFilter("com.brivitix.acc.AudioCacheUpdater.broadcast.SAVED");
            updatefilter.addAction("com.brivitix.acc.AudioCacheUpdater.broadcast.CANCELLED");
            updatefilter.addAction("com.brivitix.acc.AudioCacheUpdater.broadcast.ERROR");
            updatefilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updatefilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is always started with an explicit action; unknown actions fall through to
        // the return.
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.brivitix.acc.AudioCache.action.START"))   {
            // nothing to do
        } else if (action.equals("com.brivitix.acc.AudioCache.action.SAVE_CACHE"))   {
            String extra = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
            // Uses the FILENAME extra if it is non-blank, then currentFilename, and otherwise
            // keeps the blank extra, which startSaver ignores. For example, no extra with
            // currentFilename "main" saves "main".
            String key = ((extra != null) && (extra.length() > 0))
                    ? extra
                    : ((currentFilename != null) && (currentFilename.length() > 0))
                        ? currentFilename
                        : extra;
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last
            // save started.
            boolean ifChanged = intent.getBooleanExtra("com.brivitix.acc.extra.ONLY_IF_CHANGED", false);
            if ((!ifChanged) || (hasUnsavedChanges())) {
                saveCache(key);
            }
        } else if (action.equals("com.brivitix.acc.AudioCache.action.LOAD_CACHE"))   {
            String extra = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores a blank result.
            String key = ((extra != null) && (extra.length() > 0))
                    ? extra
                    : ((currentFilename != null) && (currentFilename.length() > 0))
                        ? currentFilename
                        : extra;
            startLoader(key);
        } else if (action.equals("com.brivitix.acc.AudioCache.action.SET_ITEM"))   {
            // nothing to do
        } else if (action.equals("com.brivitix.acc.AudioCache.action.DOWNLOAD"))   {
            String fromUri = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brivitix.acc.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivitix.acc.extra.AUTOPLAY", false);
            // Optional PendingIntent sent when the download completes with autoplay on.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivitix.acc.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brivitix.acc.AudioCache.action.DELETE"))   {
            String fromUri = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // After being killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Download that keeps an existing file and does not autoplay.
     */
    public boolean downloadWithDefaults(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or newly
     * queued; returns false when the map is gone, the key is blank or there is no connection, and
     * then nothing is queued or counted.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)   {
        if (isPending(key)) {
            return true;
        }

        if (cache != null)   {
            if ((key != null) && (key.length() > 0)) {
                // A key that is not marked downloaded, or a true overwrite flag, skips this check
                // and goes straight to queueing.
                if ((!overwrite) && (cache.isDownloaded(key))) {
                    String file = cache.getPath(key);
                    if ((new File(file)).exists())   {
                        cache.setStatus(key, Status.READY);
                        broadcastAlreadyInCache(key, file);
                        return true;
                    }
                    // otherwise, if the file has "fallen out of the cache" (been deleted), then overwrite is implied
                }
                if (ConnectionUtils.isConnected())    { // check connectivity before queueing the download
                    cache.setStatus(key, Status.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // The new path is stored in the map before the intent is built, because the
                    // TO_PATH extra reads it back from the map.
                    String dest = cache.createPath(key);
                    cache.setPath(key, dest);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.brivitix.acc.extra.FROM_URI", key);
                    serviceIntent.putExtra("com.brivitix.acc.extra.TO_PATH", cache.getPath(key));
                    serviceIntent.putExtra("com.brivitix.acc.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.brivitix.acc.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file, so the receivers can tell
                    // whether a result still belongs to the current map.
                    serviceIntent.putExtra("com.brivitix.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    serviceIntent.putExtra("com.brivitix.acc.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.brivitix.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The caller's overwrite flag only decides whether the cache check above is
                    // skipped; the downloader always receives false.
                    serviceIntent.putExtra("com.brivitix.acc.extra.OVERWRITE", false);
                    // Tells the downloader to refuse HTML responses, alongside the Accept header
                    // that asks for audio.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.brivitix.acc.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(serviceIntent);
                    // Only a queued download raises the count that its result lowers again.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());

                    // The key is added after the count is raised, so every pending key stands for
                    // one counted task that its end broadcast lowers.
                    addPendingDownload(key);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False once onDestroy has cleared the map.
     */
    public boolean hasItem(String key) {
        if (cache != null)  {
            return cache.hasItem(key);
        }
        return false;
    }

    /**
     * Reports the map's downloaded flag only; it does not check that the file exists.
     */
    public boolean isDownloaded(String key) {
        if (cache != null)  {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Empty string once the map is gone.
     */
    public String getItemPath(String key) {
        if (cache != null)  {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Empty string once the map is gone.
     */
    public String getItemTempPath(String key) {
        if (cache != null)  {
            return cache.getTempPath(key);
        }
        return "";
    }

    @Override
    public void onLowMemory() {
        // Only the default handling runs; the cache is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true causes onRebind to be called for later clients
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast can reach this instance while the
        // cache is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, since the save reads the current map.
        saveCacheIfChanged();

        // Detaches the callbacks, so a map still held in the static registry no longer calls into
        // this instance.
        if (cache != null)  {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Acts only when connected and the entry is marked downloaded. It returns true once those
     * checks pass, before the background check on the file reports, so the caller learns the
     * result from the DELETED or ERROR broadcast.
     */
    public boolean deleteItem(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0) && (ConnectionUtils.isConnected())
                && (cache.isDownloaded(key))) {
            final String filename = cache.getPath(key);
            if ((filename != null) && (filename.length() > 0))  {
                if ((new File(filename)).exists())    {
                    (new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // Only a successful result clears the downloaded flag, so a failed
                            // attempt leaves the entry marked downloaded.
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, Status.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    })).execute(filename);
                } else {
                    // The file is already gone, so the entry is reset at once without a broadcast.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    public CacheItem getItem(String key) {
        if (cache != null)  {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Each setter does nothing once the map is gone; a status change on the map reaches
     * statusListener, which marks the cache unsaved.
     */
    public void setItemStatus(String key, Status status)  {
        if (cache != null)  {
            cache.setStatus(key, status);
        }
    }

    public void setItemFlag(String key, boolean downloaded)  {
        if (cache != null)  {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Updates size and status in one call on the map.
     */
    public void setItemSizeAndStatus(String key, int size, Status status) {
        if (cache != null)  {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null)  {
            cache.setSize(key, size);
        }
    }

    /**
     * The filename must not be null, since its length is read first. Selecting the current file
     * does nothing. With no file chosen yet, the new file's map absorbs the entries gathered so
     * far. Otherwise the old map is registered and saved under its own name, then the new file is
     * selected without merging.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectCacheFile(filename, true);
                    return;
                }
                // Registering before saving lets the saver, and any later selection of this name,
                // find the same map again.
                registerCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when the map is gone, so a file can still be selected after onDestroy
            // cleared it.
            selectCacheFile(filename, false);
        }
    }

    public String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Starts a load flagged MERGE_AND_DELETE for another cache file, unless that file was marked
     * not found or is the current one; the loader receiver performs the merge when the load
     * reports back.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)  {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if ((!notFound) && (!filename.equals(currentFilename))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.brivitix.acc.extra.FILENAME", filename);
                loadIntent.putExtra("com.brivitix.acc.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast then
     * lowers the task count.
     */
    public void cancelDownload(String key)   {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            Status downloadStatus = cache.getStatus(key);
            if ((downloadStatus == Status.QUEUED) || (downloadStatus == Status.DOWNLOADING))  {
                Intent serviceIntent = new Intent("com.brivitix.acc.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.brivitix.acc.extra.FROM_URI", key);
                serviceIntent.putExtra("com.brivitix.acc.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.brivitix.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Handles load results: normal loads of the current file, and merge-and-delete loads that fold
     * another file's entries into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Captures the current filename once, so every check below compares against the same
            // value.
            final String mainIntentFilename = currentFilename;
            if ("com.brivitix.acc.AudioCacheLoader.broadcast.LOADED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                if ((key != null) && (key.length() > 0))   {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brivitix.acc.extra.MERGE_AND_DELETE", false);
                    // The loaded map for the other file absorbs the current entries, becomes
                    // current and is registered under currentFilename; the other file's name is
                    // then flagged not found and dropped from the registry. For example, loading
                    // "old" while "main" is current leaves one merged map under "main".
                    if (mergeAndDelete) {
                        boolean successfullyMarkedForDeletion = false;
                        if ((key != null) && (key.length() > 0))    {
                            if (!key.equals(mainIntentFilename)) {
                                AudioCacheMap tempCache = getCacheMap(key);
                                if (tempCache != null)  {
                                    if (tempCache != null) {
                                        tempCache.deleteCallback = deleteCallback;
                                        tempCache.statusListener = statusListener;

                                        if ((tempCache != cache) && (cache != null))    {
                                            tempCache.merge(cache);
                                        }

                                        cache = tempCache;
                                        registerCacheMap(currentFilename, cache);
                                    }

                                    // Path of a file with the loaded filename in the app's
                                    // internal files directory; the background check runs only
                                    // when that file exists.
                                    String filename = getFileStreamPath(key).getAbsolutePath();
                                    if ((new File(filename)).exists())    {
                                        (new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                                // the result is not used
                                            }
                                        })).execute(filename);
                                    }

                                    markNotFound(AudioCacheService.this, key);
                                    if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
                                        cacheMaps.remove(key);
                                    }
                                    successfullyMarkedForDeletion = true;
                                }
                            }
                        }

                        // Marks the merged cache as changed so the next saveCacheIfChanged writes
                        // it out.
                        if (successfullyMarkedForDeletion) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // Loads finishing for a file that is no longer current are ignored. The
                        // loader is expected to have registered its map under the key; merging
                        // folds in entries added to the placeholder map while the load ran.
                        if ((key != null) && (key.length() > 0) && (key.equals(currentFilename))) { // filename unchanged
                            selectCacheFile(key, true);
                            if (key.equals(pendingFilename))  {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // Clearing the name lets the same file be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.brivitix.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                // Only the load this instance is waiting for is reported; results for other names
                // are dropped.
                if ((key != null) && (key.equals(loadingFilename))) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.brivitix.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))  {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivitix.acc.extra.MERGE_AND_DELETE", false);
                // A missing source file for merge-and-delete is flagged, so mergeAndDeleteCache
                // never requests it again; nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else if ((key != null) && (key.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brivitix.acc.AudioCacheLoader.broadcast.ERROR".equals(action))  {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivitix.acc.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are not reported; only the file this instance is loading
                // raises a generic error.
                if ((!mergeAndDelete) && (key != null) && (key.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in other cache files; only keys
     * this instance still tracks lower the task count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivitix.acc.AudioCacheUpdater.broadcast.SAVED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.KEY");
                if ((key != null) && (key.length() > 0))   {
                    final String filename = intent.getStringExtra("com.brivitix.acc.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.brivitix.acc.extra.AUTOPLAY", false);

                    // A cancelled PendingIntent is skipped without stopping the rest of the
                    // handler.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivitix.acc.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    // The download was queued here, so its end lowers the count; when the last
                    // task ends, the cache is saved if changed and the foreground notification is
                    // removed.
                    if (isPending(key)) {
                        if (pendingDownloads != null)   {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);

                        activeTaskCount--;
                        if (activeTaskCount <= 0)   {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Reported even if untracked, so listeners still learn the file arrived.
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.brivitix.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.KEY");
                // Untracked keys are ignored, so the count only drops for downloads this instance
                // queued.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null)   {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0)   {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brivitix.acc.AudioCacheUpdater.broadcast.ERROR".equals(action))  {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.KEY");
                // Same handling as a cancel; the updater's error message is not passed on.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null)   {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0)   {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result applies to the current map when it is tagged with
     * the current filename or when the current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Compared with currentFilename at delivery time, so downloads started before a file
            // switch count as belonging to another file.
            final String intentExtraCacheFilename = intent.getStringExtra("com.brivitix.acc.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentCacheFile = (intentExtraCacheFilename != null) &&
                    (intentExtraCacheFilename.equals(currentFilename));

            if ("com.brivitix.acc.FileDownloader.broadcast.DOWNLOADING".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))   {
                    if ((forCurrentCacheFile) || (cache.hasItem(key))) {
                        final String filename = intent.getStringExtra("com.brivitix.acc.extra.TO_PATH");
                        cache.setStatus(key, Status.DOWNLOADING);
                        // A download started elsewhere becomes tracked here once it reports that
                        // it is downloading.
                        addPendingDownload(key);
                        broadcastDownloading(key, filename);
                    }
                }
            } else if ("com.brivitix.acc.FileDownloader.broadcast.DOWNLOADED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))   {
                    if ((forCurrentCacheFile) || (cache.hasItem(key))) {
                        final String filename = intent.getStringExtra("com.brivitix.acc.extra.TO_PATH");
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the entry marked downloaded.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.brivitix.acc.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivitix.acc.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Read before the key leaves pendingDownloads, since removing it first
                        // would make isPending false and the count would never drop.
                        final boolean decrementActiveTasks =
                                (forCurrentCacheFile || isPending(key));

                        if (pendingDownloads != null)   {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);

                        if (decrementActiveTasks)   {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the current map has the key but the download was tagged for
                    // another file, so both maps record the result.
                    if (!forCurrentCacheFile)  {
                        // the download belongs to another cache file, so let the updater record it there
                        final String filename = intent.getStringExtra("com.brivitix.acc.extra.TO_PATH");
                        if ((intentExtraCacheFilename != null) && (!intentExtraCacheFilename.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) && (filename != null) && (!filename.isEmpty()))   {
                            Intent serviceIntent = new Intent("com.brivitix.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // putExtras copies all of the downloader's extras before the
                                // updater-specific ones are set over them.
                                serviceIntent.putExtras(intent.getExtras()); // this keeps the autoplay and autoplay intent extras
                            }
                            serviceIntent.putExtra("com.brivitix.acc.extra.AUDIO_CACHE_FILENAME", intentExtraCacheFilename);
                            serviceIntent.putExtra("com.brivitix.acc.extra.KEY", key);
                            serviceIntent.putExtra("com.brivitix.acc.extra.PATH", filename);
                            // Started as a foreground service so the update can run even while the
                            // app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.brivitix.acc.FileDownloader.broadcast.PROGRESS".equals(action))    {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))   {
                    if ((forCurrentCacheFile) || (cache.hasItem(key))) {
                        // Missing byte counts default to 0; with a total of 0 the bar has no
                        // length.
                        long progressBytes = intent.getLongExtra("com.brivitix.acc.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.brivitix.acc.extra.TOTAL_BYTES", 0);

                        String filename = intent.getStringExtra("com.brivitix.acc.extra.TO_PATH");
                        String shortFilename = "";
                        if (filename != null)   {
                            // Example: "/data/cache/audio/abc.mp3" shows as "abc.mp3"; a path with
                            // no slash of either kind is shown whole.
                            shortFilename = filename; // use the part of the filename after the last slash
                            int lastSlash = filename.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filename.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                shortFilename = filename.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(shortFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posts under the same id used by startForeground, so progress replaces
                        // the foreground notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brivitix.acc.FileDownloader.broadcast.CANCELLED".equals(action))   {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))   {
                    // A download queued here still ends here when the current map lacks its key.
                    if ((forCurrentCacheFile) || (cache.hasItem(key)) || (isPending(key))) {
                        // Status is written only when the entry belongs to the current map; a
                        // pending key alone just settles the count.
                        if ((forCurrentCacheFile) || (cache.hasItem(key))) {
                            cache.setStatus(key, Status.CANCELLED);
                        }
                        // Read before the key is removed from the pending set, for the same reason
                        // as on success.
                        final boolean decrementActiveTasks = (forCurrentCacheFile || isPending(key));
                        if (pendingDownloads != null)   {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrementActiveTasks)   {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brivitix.acc.FileDownloader.broadcast.ERROR".equals(action))  {
                final String key = intent.getStringExtra("com.brivitix.acc.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))   {
                    // A download queued here still ends here when the current map lacks its key.
                    if ((forCurrentCacheFile) || (cache.hasItem(key)) || (isPending(key))) {
                        if ((forCurrentCacheFile) || (cache.hasItem(key))) {
                            cache.setStatus(key, Status.ERROR);
                        }
                        // Passes on the downloader's message when it has one, and otherwise sends
                        // the generic error.
                        String errorString = intent.getStringExtra("com.brivitix.acc.extra.ERROR_MESSAGE");
                        if (errorString != null && errorString.length() > 0)    {
                            broadcastErrorMessage(key, errorString);
                        } else {
                            broadcastError();
                        }

                        // Read before the pending set changes, so a download queued here is still
                        // counted off.
                        final boolean decrementActiveTasks = (forCurrentCacheFile || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementActiveTasks) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results; each outcome frees the saving slot and then starts any load that was
     * waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivitix.acc.AudioCacheSaver.broadcast.SAVED".equals(action))   {
                final String filename = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                // Results for a name other than the save this instance started are ignored.
                if ((filename != null) && (filename.equals(savingFilename))) { // filename unchanged
                    // The saved mark is when the save started, so changes made during the save
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    localBroadcastManager.sendBroadcast(new Intent("com.brivitix.acc.AudioCache.broadcast.SAVED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.brivitix.acc.extra.FILENAME", filename));
                    // Clearing the name allows a later save of the same file.
                    savingFilename = "";
                    // The waiting file is loaded only after the save ends, so loading never
                    // overlaps the save.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brivitix.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action))   {
                final String filename = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                // changed.
                if ((filename != null) && (filename.equals(savingFilename))) { // filename unchanged
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brivitix.acc.AudioCacheSaver.broadcast.ERROR".equals(action))  {
                final String filename = intent.getStringExtra("com.brivitix.acc.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so the next saveCacheIfChanged
                // tries again.
                if ((filename != null) && (filename.equals(savingFilename))) { // filename unchanged
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
