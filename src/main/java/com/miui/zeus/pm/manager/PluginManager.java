/*
 * Loads named plugins from a bundled copy or a previously downloaded copy, keeps the initialized
 * ones in a shared map, and refreshes them from a remote server. loadPluginBlocked picks the newer
 * compatible local candidate, starts its launcher, then schedules a background update check; if
 * neither candidate loads, it downloads on a pool thread and waits for the result. Update checks
 * are throttled per plugin by a timestamp kept in shared preferences. A downloaded APK is written
 * to a temporary file, checked by MD5, version, launcher and signature, then renamed over the
 * target so the next load uses it. When the server's response sets the force-stop flag, a
 * broadcast receiver exits the process after the home key or screen-off.
 */
package com.miui.zeus.pm.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.crash.CrashMonitor;
import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.pm.manager.diagnose.PluginDownloadDiagnoseTracker;
import com.miui.zeus.pm.manager.diagnose.PluginLoadDiagnoseTracker;
import com.miui.zeus.pm.manager.diagnose.PluginRequestDiagnoseTracker;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.HashUtils;
import com.miui.zeus.utils.MiuiUtils;
import com.miui.zeus.utils.SharedPrefs;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.http.ErrorType;
import com.miui.zeus.utils.http.HttpConnectionUtil;
import com.miui.zeus.utils.http.RequestResult;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.security.SignatureVerifier;
import com.miui.zeus.utils.task.NamedTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Load and update the plugin */
final class PluginManager implements IPluginManager {

  private static final String TAG = "PluginManager";
  private static final String PREF_NAME = "plugin_updater";
  /**
   * Minimum gap between update checks for one plugin: 12 hours.
   */
  private static final long MIN_INTERVAL = 12 * TimeUtils.MILLIS_PER_HOUR;
  private static final long CHECK_INTERVAL_WHEN_FAILED = 20 * TimeUtils.MILLIS_PER_MINUTE;
  /**
   * Used to back-date the stored check time after a failure: storing now minus (12h - 20min) means
   * the stored time plus MIN_INTERVAL falls 20 minutes from now, so the next check comes due much
   * sooner than after a success.
   */
  private static final long RECORD_BACK_INTERVAL_WHEN_FAILED =
      MIN_INTERVAL - CHECK_INTERVAL_WHEN_FAILED;
  /**
   * Applied to both the connect and the read timeout of the plugin download, in milliseconds (20
   * s).
   */
  private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * TimeUtils.MILLIS_PER_SECOND;
  /**
   * Loading is refused only when the crash count is strictly greater than this, so 200 crashes
   * still load and 201 do not.
   */
  private static final int MAX_CRASH_NUM = 200;

  /**
   * Plugin name to initialized plugin. It is written from AsyncTask pool threads and handed out by
   * getPlugins, hence the concurrent map. Only plugins whose launcher was non-null and whose
   * onCreate did not throw are put here.
   */
  private Map<String, IPlugin> mPlugins;
  private SharedPrefs mPrefsWrapper;
  private Context mContext;
  /**
   * Gates both the scheduled update checks and the fallback download when no local plugin exists.
   */
  private boolean mEnableUpdate = true;

  /**
   * Keeps RECEIVER from being registered more than once per process.
   */
  private static boolean sRegister = false;
  private static volatile PluginManager sInstance = null;

  /**
   * Copied from the force-stop flag of the latest server response that carried a plugin URL, and
   * read by RECEIVER before it exits the process.
   */
  private static boolean sKillProcess = false;

  private PluginManager() {
    mPlugins = new ConcurrentHashMap<String, IPlugin>();
    mContext = GlobalHolder.getContext();
    // The preferences file maps each plugin name to the time of its last update check, in
    // milliseconds.
    mPrefsWrapper = new SharedPrefs(PREF_NAME);
  }

  /**
   * Double-checked locking; the volatile field makes the fully constructed instance visible to
   * threads that skip the lock.
   */
  public static PluginManager getInstance() {
    if (sInstance == null) {
      synchronized (PluginManager.class) {
        if (sInstance == null) {
          sInstance = new PluginManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * Synchronized, so concurrent loads run one after another. The call may block on a network
   * download. The tracker session is ended in finally even when an exception propagates.
   */
  @Override
  public synchronized IPlugin loadPluginBlocked(PluginUpdaterInfo pluginUpdaterInfo)
      throws Exception {
    PluginLoadDiagnoseTracker tracker = createLoadTracker();
    tracker.startSession();
    try {
      return loadPluginBlockedInternal(pluginUpdaterInfo, tracker);
    } finally {
      tracker.endSession();
    }
  }

  /**
   * Returns null for missing info or name, when the crash limit is exceeded, or when the fallback
   * download fails. A name already in mPlugins is returned from the map without reloading, but the
   * crash limit is still checked.
   */
  private IPlugin loadPluginBlockedInternal(
      PluginUpdaterInfo pluginUpdaterInfo, PluginLoadDiagnoseTracker tracker) throws Exception {
    if (pluginUpdaterInfo == null) {
      Logger.error(TAG, "PluginUpdaterInfo name is null!");
      tracker.setErrorMessage("noPluginName");
      return null;
    }
    String pluginName = pluginUpdaterInfo.getPluginName();
    if (TextUtils.isEmpty(pluginName)) {
      Logger.error(TAG, "Plugin name is empty!");
      tracker.setErrorMessage("noPluginName");
      return null;
    }
    Logger.debug(TAG, "Load plugin[" + pluginName + "] " + pluginUpdaterInfo.getUpdateUrl());
    IPlugin plugin = null;
    Version sdkVersion = pluginUpdaterInfo.getSdkVersion();
    tracker.setPluginName(pluginName).setSdkVersion(sdkVersion.toString());
    if (pluginUpdaterInfo.getCurrentPluginVersion() != null) {
      tracker.setPluginVersion(pluginUpdaterInfo.getCurrentPluginVersion().toString());
    }

    if (!mPlugins.containsKey(pluginName)) {
      try {
        IPlugin asset = ApkPluginBase.Factory.createAssetApkPlugin(pluginName);
        IPlugin download = ApkPluginBase.Factory.createDownLoadApkPlugin(pluginName);

        // unAbleToLoadPlugin loads each candidate as a side effect, so both candidates are loaded
        // before one is chosen.
        if (unAbleToLoadPlugin(asset, sdkVersion)) {
          asset = null;
        }
        if (unAbleToLoadPlugin(download, sdkVersion)) {
          download = null;
        }
        if (asset == null && download == null) {
          throw new PluginLoadException("Load plugin[" + pluginName + "] failed");
        }
        // The download wins only when it is strictly newer. For example, download 1.2.0 over asset
        // 1.1.0 picks the download, while equal versions keep the asset.
        if (download == null) {
          plugin = asset;
        } else if (asset == null) {
          plugin = download;
        } else if (download.getVersion().isNewerThan(asset.getVersion())) {
          plugin = download;
        } else {
          plugin = asset;
        }

        tracker.setPluginVersion(plugin.getVersion().toString());
        Logger.debug(
            Logger.buildTag(TAG), "Use the plugin, its version : " + plugin.getVersion());
        // Records the chosen version in the updater info, so the later update request and its
        // tracker report it.
        pluginUpdaterInfo.setCurrentPluginVersion(plugin.getVersion());
        // isMorethanMaxCrashNum also schedules an update check, so a replacement plugin can still
        // arrive while this one is refused.
        if (isMorethanMaxCrashNum(pluginUpdaterInfo, plugin)) {
          tracker.setErrorMessage("crashMoreThenMaxTime");
          return null;
        }

        tracker.setPluginExisted(true);
        initPlugin(pluginName, plugin);
      } catch (PluginLoadException loadException) {
        tracker.setPluginExisted(false);
        tracker.setErrorMessage(loadException.toString());
        Logger.error(TAG, "Load plugin[" + pluginName + "] exception", loadException);
        if (plugin == null) {
          Logger.debug(TAG, "Try download plugin");
          return downloadPluginAsync(tracker, pluginName, pluginUpdaterInfo);
        } else {
          throw loadException;
        }
      } catch (Exception exception) {
        tracker.setErrorMessage(exception.toString());
        if (plugin == null) {
          Logger.debug(TAG, "Try download plugin");
          return downloadPluginAsync(tracker, pluginName, pluginUpdaterInfo);
        } else {
          Logger.error(TAG, "Load plugin[" + pluginName + "] exception", exception);
        }
      }
      if (plugin != null) {
        // Passes hasLocalPlugin as true, so a "no content" server reply is tracked as the plugin
        // already existing.
        checkUpdate(pluginUpdaterInfo, plugin, true);
      }
      return plugin;
    } else {
      plugin = mPlugins.get(pluginName);
      if (isMorethanMaxCrashNum(pluginUpdaterInfo, plugin)) {
        tracker.setErrorMessage("crashMoreThenMaxTime");
        return null;
      }
    }
    return plugin;
  }

  /**
   * Returns true for a null plugin, for a failed load, or for a version not compatible with the
   * SDK version. A false result leaves the plugin loaded.
   */
  private boolean unAbleToLoadPlugin(IPlugin plugin, Version sdkVersion) {
    if (plugin == null) {
      return true;
    }
    plugin.loadPluginBlocked();
    if (!plugin.loadSucceeded()) {
      Logger.error(TAG, "Load plugin failed");
      return true;
    }
    if (!plugin.getVersion().isCompatibleWith(sdkVersion)) {
      Logger.error(TAG, "Plugin not backward compatible with " + sdkVersion.toString());
      return true;
    }

    return false;
  }

  /**
   * Blocks the calling thread: the task runs on the AsyncTask thread pool and get() waits for it.
   * Any InterruptedException or ExecutionException from get() reaches the caller. The plugin is
   * returned only when its load after the download succeeded.
   */
  private IPlugin downloadPluginAsync(
      final PluginLoadDiagnoseTracker tracker,
      final String pluginName,
      final PluginUpdaterInfo pluginUpdaterInfo)
      throws Exception {
    final long startTime = System.currentTimeMillis();
    final IPlugin downloadApkPlugin =
        ApkPluginBase.Factory.createDownLoadApkPlugin(pluginName);
    final boolean loadResult =
        new AsyncTask<Void, Void, Boolean>() {

          @Override
          protected Boolean doInBackground(Void... voids) {
            try {
              tracker.setPluginExisted(false);

              if (!mEnableUpdate) {
                Logger.warn(
                    TAG,
                    "Can't find local plugin, and the enable Update is closed, ignore");
                return false;
              }

              // Reaching this point means no local candidate was usable. So a download-path file
              // that still reports a successful load is deleted before a replacement is fetched.
              if (downloadApkPlugin.loadSucceeded()) {
                Logger.debug(TAG, "Find fake apk, delete");
                File file = new File(downloadApkPlugin.getPluginFilePath());
                if (file.exists()) {
                  file.delete();
                }
              }
              if (!NetworkUtils.isNetworkAccessible(mContext)) {
                Logger.debug(TAG, "Network not accessible");
                tracker.setErrorMessage("noNetwork");
                return false;
              }
              Logger.debug(TAG, "Can't find local plugin, start download");
              // No local plugin is in use, so the reported current version is reset to 0.0.0. The
              // request tracker reads this value in updateBlockedInternal.
              pluginUpdaterInfo.setCurrentPluginVersion(new Version(0, 0, 0));
              // The timestamp is saved first, so the checkUpdate in the finally block sees a fresh
              // check time. The runnable that follows runs on this thread with no current plugin,
              // so any downloaded version passes the version rule.
              saveUpdateTime(pluginUpdaterInfo.getPluginName());
              (new DownloadPluginRunnable(pluginUpdaterInfo, null, false)).run();
              Logger.debug(TAG, "Plugin has downloaded, start load plugin");
              // Loads again from the download path. This fails if the download was rejected or the
              // rename did not happen.
              downloadApkPlugin.loadPluginBlocked();
              tracker.setPluginVersion(downloadApkPlugin.getVersion().toString());
              if (downloadApkPlugin.loadSucceeded()) {
                Logger.debug(TAG, "Load successful, init plugin");
                initPlugin(pluginName, downloadApkPlugin);
                return true;
              } else {
                Logger.debug(TAG, "Load fail, please check");
                tracker.setErrorMessage("noPluginName");
              }
            } catch (Exception e) {
              Logger.error(TAG, "Prepare download plugin exception:", e);
            } finally {
              // An update check is scheduled whether the download succeeded, failed or threw.
              if (downloadApkPlugin != null) {
                checkUpdate(pluginUpdaterInfo, downloadApkPlugin, true);
              }
            }
            return false;
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
    if (loadResult) {
      Logger.debug(
          TAG,
          "Load download plugin success, cost time : "
              + String.valueOf(System.currentTimeMillis() - startTime));
      return downloadApkPlugin;
    } else {
      return null;
    }
  }

  /**
   * Each session gets a new tracker, so state never carries over between load, request and
   * download attempts.
   */
  private PluginDownloadDiagnoseTracker createDownloadTracker() {
    return new PluginDownloadDiagnoseTracker(GlobalHolder.getContext());
  }

  private PluginRequestDiagnoseTracker createRequestTracker() {
    return new PluginRequestDiagnoseTracker(GlobalHolder.getContext());
  }

  private PluginLoadDiagnoseTracker createLoadTracker() {
    return new PluginLoadDiagnoseTracker(GlobalHolder.getContext());
  }

  /**
   * One update attempt for a plugin. A null current plugin means any downloaded version is
   * accepted. mHasLocalPlugin only changes how a "no content" reply is tracked.
   */
  private class DownloadPluginRunnable extends NamedTask {

    private PluginUpdaterInfo mPluginUpdaterInfo;
    private IPlugin mCurrentPlugin;
    private String mPluginName;
    private boolean mHasLocalPlugin;

    public DownloadPluginRunnable(
        PluginUpdaterInfo pluginUpdaterInfo, IPlugin currentPlugin, boolean hasLocalPlugin) {
      super(TAG, "Download the plugin[" + pluginUpdaterInfo.getPluginName() + "] exception");
      mPluginUpdaterInfo = pluginUpdaterInfo;
      mPluginName = pluginUpdaterInfo.getPluginName();
      mCurrentPlugin = currentPlugin;
      mHasLocalPlugin = hasLocalPlugin;
    }

    @Override
    protected void execute() throws Exception {
      // The lock is on the class, not the instance, so downloads from all runnables run one at a
      // time and never write the same temporary file together.
      synchronized (DownloadPluginRunnable.class) {
        updateBlocked();
      }
    }

    /**
     * The download tracker starts with tracking off. It is switched on only when there is a URL to
     * fetch, or for a "no content" reply with a local plugin. Both sessions are ended in finally.
     */
    private void updateBlocked() throws Exception {
      PluginRequestDiagnoseTracker requestTracker = createRequestTracker();
      PluginDownloadDiagnoseTracker downloadTracker =
          createDownloadTracker().setNeedTrack(false);
      Log.i(
          Logger.buildTag(TAG),
          "Update plugin: " + mPluginName + ", currentPlugin: " + mCurrentPlugin);
      try {
        updateBlockedInternal(requestTracker, downloadTracker);
      } finally {
        requestTracker.endSession();
        downloadTracker.endSession();
      }
    }

    private void updateBlockedInternal(
        PluginRequestDiagnoseTracker requestTracker, PluginDownloadDiagnoseTracker downloadTracker)
        throws Exception {
      requestTracker.startSession();
      requestTracker
          .setPluginName(mPluginName)
          .setSdkVersion(mPluginUpdaterInfo.getSdkVersion().toString());
      if (mPluginUpdaterInfo.getCurrentPluginVersion() != null) {
        requestTracker.setPluginVersion(mPluginUpdaterInfo.getCurrentPluginVersion().toString());
      }

      PluginUpdater updater = new PluginUpdater(mPluginUpdaterInfo);
      RequestResult<PluginUpdater.RemotePlugin> result = updater.doUpdate();
      Log.i(Logger.buildTag(TAG), "response: " + result);

      if (result.isSuccess()) {
        // Any successful response restarts the 12-hour window, even when it offers no plugin.
        saveUpdateTime(mPluginUpdaterInfo.getPluginName());
        final PluginUpdater.RemotePlugin remotePlugin = result.getData();
        if (remotePlugin == null) {
          requestTracker.setErrorMessage("noRemotePlugin");
          Logger.debug(TAG, "No remote plugin");
          return;
        }
        if (TextUtils.isEmpty(remotePlugin.mPluginUrl)) {
          requestTracker.setErrorMessage("noRemotePlugin");
          Log.i(Logger.buildTag(TAG), "No remote plugin url");
          return;
        }
        // The force-stop flag is taken only from responses that carry a URL, and it overwrites the
        // previous value.
        sKillProcess = remotePlugin.mForceStop;
        Logger.debug(TAG, "url : " + remotePlugin.mPluginUrl);
        // The request elapse is measured from the start of the request tracker up to now.
        downloadTracker
            .setNeedTrack(true)
            .setDownloadUrl(remotePlugin.mPluginUrl)
            .setRequestElapse(System.currentTimeMillis() - requestTracker.getStartTime())
            .setPluginName(mPluginName)
            .setSdkVersion(mPluginUpdaterInfo.getSdkVersion().toString());
        downloadTracker.startSession();
        HttpURLConnection conn =
            HttpConnectionUtil.openGetConnection(remotePlugin.mPluginUrl, null);
        if (conn == null) {
          downloadTracker.setErrorMessage("HttpConnectionEstablishFailed");
          Logger.error(TAG, "Http connection couldn't be established");
          return;
        }
        // The timeouts are set before getResponseCode, which is the first call that needs the
        // connection, so they apply to it.
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        conn.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);

        try {
          // Only HTTP 408 is rejected here. Any IOException while reading the status is recorded
          // under "httpUnauthorized".
          if (conn.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            Logger.error(TAG, "Download failed for timeout");
            downloadTracker.setErrorMessage("Timeout");
            conn.disconnect();
            return;
          }
        } catch (IOException ioException) {
          Logger.error(TAG, "Download failed for http unauthorized");
          downloadTracker.setErrorMessage("httpUnauthorized");
          conn.disconnect();
          return;
        }

        // The plugin object is used only to get the target path. The download goes to the target
        // path plus ".tmp", so the live file is replaced only by the rename below.
        final IPlugin downloadPlugin =
            ApkPluginBase.Factory.createDownLoadApkPlugin(mPluginName);
        final String targetPluginPath = downloadPlugin.getPluginFilePath();
        final String tempPluginPath = targetPluginPath + ".tmp";

        try {
          if (FileUtils.copyStream(conn.getInputStream(), tempPluginPath)) {
            // The MD5 check runs only when the server supplies a digest, and the comparison
            // ignores case.
            if (!TextUtils.isEmpty(remotePlugin.mMd5)) {
              String fileMd5 = HashUtils.md5HexOfFile(new File(tempPluginPath));
              if (!remotePlugin.mMd5.equalsIgnoreCase(fileMd5)) {
                downloadTracker.setErrorMessage("MD5_mismatched");
                Logger.error(
                    TAG, "MD5 mismatched, expect: " + remotePlugin.mMd5 + ", actual: " + fileMd5);
                return;
              }
            }
            Version version = PluginManagerUtils.parseVersion(tempPluginPath);
            // With no current plugin, any parsed version is accepted. Otherwise the download must
            // be valid and strictly newer: current 2.1.0 rejects a download of 2.1.0 and accepts
            // 2.1.1.
            if (mCurrentPlugin == null) {
              Logger.debug(TAG, "Can't find local apk, using the update apk");
            } else if (!version.isValid() || !version.isNewerThan(mCurrentPlugin.getVersion())) {
              downloadTracker.setErrorMessage("lowVersionPluginDownload");
              Logger.error(
                  TAG,
                  "Lower version, download: " + version + ", current: " + mCurrentPlugin.getVersion());
              return;
            }
            downloadTracker.setPluginVersion(version.toString());
            String launchClassName = PluginManagerUtils.parseLauncher(tempPluginPath);
            if (TextUtils.isEmpty(launchClassName)) {
              Logger.error(TAG, "No Launcher, " + remotePlugin.mPluginUrl);
              downloadTracker.setErrorMessage("noLaunchInPlugin");
              return;
            }
            String realSignatureMd5 =
                DeviceInfo.getApkSignatureMd5(mContext, tempPluginPath);
            // The APK signature digest must match the expected digest carried by the updater info,
            // as judged by SignatureVerifier.
            String expectSignatureMd5 = mPluginUpdaterInfo.getSignatureMd5();
            if (!SignatureVerifier.verify(realSignatureMd5, expectSignatureMd5)) {
              Logger.error(TAG, "Verify signature failed");
              downloadTracker.setErrorMessage("verifySignatureFailed");
              return;
            }
            Log.i(Logger.buildTag(TAG), "Verify signature success");

            downloadTracker.setPluginSize(DeviceInfo.getFileSize(new File(tempPluginPath)));
            // The new file takes effect on a later load; the running plugin is not swapped. A
            // successful rename also registers the exit receiver and resets the crash count, since
            // the crashes belonged to the old plugin.
            if (FileUtils.renameFile(tempPluginPath, targetPluginPath)) {
              registerBackgroundBroadcast();
              CrashMonitor.getInstance().resetCrashCount();
              Log.i(
                  Logger.buildTag(TAG),
                  "Use newer download plugin, version: " + version + " at next time.");
            } else {
              downloadTracker.setErrorMessage("pluginAlreadyExist");
              Logger.error(TAG, "Move " + tempPluginPath + " -> " + targetPluginPath + " failed!");
            }
          } else {
            downloadTracker.setErrorMessage("downloadFailed");
            Logger.error(TAG, "Download plugin[" + mPluginName + "] failed");
            // A failed download on a connected network moves the next check 20 minutes out.
            // Otherwise the timestamp saved on the successful response keeps the full 12 hours.
            if (NetworkUtils.isNetworkConnected(mContext)) {
              saveUpdateTime(
                  mPluginUpdaterInfo.getPluginName(),
                  System.currentTimeMillis() - RECORD_BACK_INTERVAL_WHEN_FAILED);
            }
          }
        } finally {
          // Always disconnects. The temporary file is deleted except in debuggable builds; after a
          // successful rename it no longer exists at that path.
          conn.disconnect();
          if (!GlobalHolder.isDebuggable()) {
            // no longer needed.
            FileUtils.deletePath(tempPluginPath);
          }
        }
      } else {
        Logger.warn(TAG, "response error");
        // A failed request also moves the next check about 20 minutes out.
        saveUpdateTime(
            mPluginUpdaterInfo.getPluginName(),
            System.currentTimeMillis() - RECORD_BACK_INTERVAL_WHEN_FAILED);
        if (result.getError() == null) {
          Logger.error(TAG, "response error is null");
          requestTracker.setErrorMessage("responseError");
        } else {
          Logger.error(TAG, "response error is: " + result.getError().toString());
          // Timeouts and other errors are recorded on the request tracker. A "no content" reply
          // with a local plugin is instead recorded as a download session marked
          // "pluginAlreadyExist".
          if (result.getError().getCode() == ErrorType.TIMEOUT.getCode()) {
            requestTracker.setErrorMessage("Timeout");
          } else if (result.getError().getCode() == ErrorType.NO_CONTENT.getCode()
              && mHasLocalPlugin) {
            downloadTracker
                .setNeedTrack(true)
                .setDownloadUrl("")
                .setPluginName(mPluginName)
                .setErrorMessage("pluginAlreadyExist")
                .setSdkVersion(mPluginUpdaterInfo.getSdkVersion().toString())
                .setPluginVersion(mPluginUpdaterInfo.getCurrentPluginVersion().toString());
            downloadTracker.startSession();
          } else {
            requestTracker.setErrorMessage(result.getError().toString());
          }
        }
      }
    }
  }

  /**
   * Returns false when either argument is null. Exceeding the limit also schedules an update
   * check, so a fixed plugin can be fetched.
   */
  private boolean isMorethanMaxCrashNum(PluginUpdaterInfo pluginUpdaterInfo, IPlugin plugin) {
    if (plugin == null || pluginUpdaterInfo == null) {
      return false;
    }
    if (CrashMonitor.getInstance().getCrashCount() > MAX_CRASH_NUM) {
      checkUpdate(pluginUpdaterInfo, plugin, true);
      Logger.error(TAG, "Current crash num is more than max crash num.");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Registers the plugin only after its launcher's onCreate returns normally. Exceptions are
   * logged and swallowed, so callers cannot tell whether the plugin was registered.
   */
  private void initPlugin(String pluginName, IPlugin apkPlugin) {
    try {
      IPluginLauncher launcher = apkPlugin.getLauncher();
      if (launcher != null) {
        launcher.onCreate(mContext, apkPlugin.getPluginFilePath());
        mPlugins.put(pluginName, apkPlugin);
      }
    } catch (Exception e) {
      Logger.error(TAG, "initPlugin exception:", e);
    }
  }

  @Override
  public void setEnableUpdate(boolean enableUpdate) {
    // Read by checkUpdate and by the fallback download, so turning it off stops both network
    // paths.
    mEnableUpdate = enableUpdate;
  }

  /**
   * The gates run in order: update flag, network-blocking policy, network access, then the 12-hour
   * throttle. Debuggable builds bypass the throttle. The download runs asynchronously on the
   * cached pool.
   */
  private void checkUpdate(
      PluginUpdaterInfo pluginUpdaterInfo, IPlugin currentPlugin, boolean hasLocalPlugin) {
    if (!mEnableUpdate) {
      Logger.info(TAG, "no enable update");
      return;
    }
    Logger.info(TAG, "checkUpdate");

    if (MiuiUtils.shouldBlockNetwork(mContext, TAG)) {
      Logger.warn(TAG, "Shouldn't access network, skip");
      return;
    }

    if (!NetworkUtils.isNetworkAccessible(mContext)) {
      Logger.debug(TAG, "Network not accessible");
      return;
    }
    long lastCheckTime = getLastUpdateTime(pluginUpdaterInfo.getPluginName());
    Logger.debug(TAG, "Last check time is " + TimeUtils.formatTime(lastCheckTime));
    if (TimeUtils.isTimeout(lastCheckTime, MIN_INTERVAL) || GlobalHolder.isDebuggable()) {
      ThreadUtils.CACHED_POOL.execute(
          new DownloadPluginRunnable(pluginUpdaterInfo, currentPlugin, hasLocalPlugin));
    } else {
      Logger.warn(TAG, "Not expired, skip");
    }
  }

  private long getLastUpdateTime(String pluginName) {
    // Returns 0 for a plugin that was never checked.
    return mPrefsWrapper.getLong(pluginName, 0);
  }

  private void saveUpdateTime(String pluginName) {
    saveUpdateTime(pluginName, System.currentTimeMillis());
  }

  private void saveUpdateTime(String pluginName, long time) {
    mPrefsWrapper.putLong(pluginName, time);
  }

  @Override
  public Map<String, IPlugin> getPlugins() {
    return mPlugins;
  }

  /**
   * Registration happens at most once. Callbacks are delivered on the main handler.
   */
  private static void registerBackgroundBroadcast() {
    if (sRegister) {
      return;
    }
    sRegister = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    GlobalHolder.getContext()
        .registerReceiver(RECEIVER, filter, null, GlobalHolder.getMainHandler());
  }

  /**
   * Does nothing unless the last server response asked for a force stop. It then exits the process
   * 100 ms after a home-key dismissal of system dialogs, or after a screen-off that is confirmed.
   * Any Throwable is swallowed.
   */
  private static final BroadcastReceiver RECEIVER =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent == null) return;
          if (!sKillProcess) return;
          try {
            final String SYSTEM_REASON = "reason";
            final String SYSTEM_REASON_HOMEKEY = "homekey";
            final String action = intent.getAction();
            Log.i(Logger.buildTag(TAG), "action = " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
              String reason = intent.getStringExtra(SYSTEM_REASON);
              // Only the "homekey" reason triggers the exit; other reasons for closing system
              // dialogs are ignored.
              if (!TextUtils.isEmpty(reason) && reason.equals(SYSTEM_REASON_HOMEKEY)) {
                GlobalHolder.getMainHandler()
                    .postDelayed(
                        new NamedTask(PluginManager.TAG, "") {
                          @Override
                          protected void execute() throws Exception {
                            System.exit(0);
                          }
                        },
                        100);
              }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
              // The screen state is checked again, so the exit happens only if the screen is still
              // off when the broadcast is handled.
              if (!DeviceInfo.isScreenOn(context)) {
                GlobalHolder.getMainHandler()
                    .postDelayed(
                        new NamedTask(PluginManager.TAG, "") {
                          @Override
                          protected void execute() throws Exception {
                            System.exit(0);
                          }
                        },
                        100);
              }
            } else {
              Logger.warn(TAG, "Unknown action: " + action);
            }
          } catch (Throwable ignored) {
          }
        }
      };
}
