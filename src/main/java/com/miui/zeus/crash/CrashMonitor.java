/*
 * Installs itself as the process-wide uncaught-exception handler. On each crash it writes a header
 * plus the stack trace through CrashMonitorRecorder, then passes the crash to the handler that was
 * installed before it. init must run first: it loads the persisted crash count, chains the
 * previous handler and schedules the recorder to upload crash files left by earlier runs. An
 * optional keyword set limits which crashes are counted and saved.
 */
package com.miui.zeus.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.device.DeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CrashMonitor implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashMonitor";
    private static final String PREFS_NAME = "crash_settings";
    private static final String CRASH_COUNT_KEY = "KEY_CRASH_COUNT";

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but init still has
     * to be called before any crash is recorded.
     */
    private static CrashMonitor INSTANCE = new CrashMonitor();

    /**
     * An empty set means recordCrash does no filtering. A non-empty set means only crashes whose
     * text contains one of these strings are kept.
     */
    private Set<String> keywords;
    private String moduleName;
    private boolean initialized;
    private Context context;
    /**
     * The handler that was installed before init. Each crash is forwarded to it after being
     * recorded.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private int crashCount;
    private SharedPreferences prefs;

    public static CrashMonitor getInstance() {
        return INSTANCE;
    }

    private CrashMonitor() {
        keywords = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * A second call returns at once, even with different arguments. Invalid arguments throw before
     * any state is set, so a later call with valid ones still initializes.
     */
    public void init(Context context, String moduleName) {
        if (initialized) {
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("context can not null");
        }
        if (TextUtils.isEmpty(moduleName)) {
            throw new IllegalArgumentException("moduleName can not null");
        }

        this.context = context;
        this.initialized = true;
        this.moduleName = moduleName;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // prefs must be loaded before the handler is installed on the next lines, because
        // recording a crash writes the count through it.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        crashCount = prefs.getInt(CRASH_COUNT_KEY, 0);
        Thread.setDefaultUncaughtExceptionHandler(this);

        scheduleReport();
    }

    public CrashMonitor setDebug(boolean debug) {
        CrashMonitorRecorder.getInstance().setDebug(debug);
        return this;
    }

    public CrashMonitor addKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            keywords.add(keyword);
        }
        return this;
    }

    /**
     * Filters go into the same set as keywords, so a filter widens the match exactly as addKeyword
     * does.
     */
    public CrashMonitor addFilter(String filter) {
        if (!TextUtils.isEmpty(filter)) {
            keywords.add(filter);
        }
        return this;
    }

    /**
     * Entries are added as given, without the empty check the single-keyword methods make.
     */
    public CrashMonitor addKeywords(List<String> keywordsList) {
        if (!CollectionUtils.isEmptyCollection(keywordsList)) {
            keywords.addAll(keywordsList);
        }
        return this;
    }

    public int getCrashCount() {
        return crashCount;
    }

    public void resetCrashCount() {
        setCrashCount(0);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String header = buildHeader(t);
        Logger.error(TAG, header, e);
        int pid = android.os.Process.myPid();
        recordCrash(header, e);
        if (defaultHandler != null) {
            Logger.error(TAG, header + ", HANDLE WITH DEFAULT HANDLER: " + defaultHandler + "!!!");
            defaultHandler.uncaughtException(t, e);
        } else {
            Logger.error(TAG, header + ", ERROR STATE: NO DEFAULT HANDLER, KILL SELF!!!");
            android.os.Process.killProcess(pid);
            System.exit(0);
        }
    }

    /**
     * Called once from init. The 5000 ms delay runs on the main looper, and the recorder then does
     * the file work on a pool thread.
     */
    private void scheduleReport() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashMonitorRecorder.getInstance().reportCrash(CrashMonitor.this.moduleName, CrashMonitor.this.context);
            }
        }, 5000);
    }

    /**
     * Digit runs in the thread name become X, so "pool-3-thread-12" yields "pool-X-thread-X" and
     * crashes from numbered worker threads share one header.
     */
    private String buildHeader(Thread t) {
        String threadName = t.getName();
        if (!TextUtils.isEmpty(threadName)) {
            // replace numbers
            threadName = t.getName().replaceAll("[0-9]+", "X");
        }
        String exceptionHeaderBody =
                "Module[" + moduleName + "]"
                        + " Process[" + DeviceInfo.getProcessName(context) + "]"
                        + " Thread[" + threadName + "]"
                        + " Debug[" + DeviceInfo.isDebug() + "]";
        return "ZEUS-FATAL-EXCEPTION: " + exceptionHeaderBody;
    }

    /**
     * Returns false without counting when nothing is saved. With keywords {"Foo"}, a trace
     * containing "com.example.Foo.run" is saved and one without it is dropped. The match is
     * case-sensitive and also searches the header.
     */
    private boolean recordCrash(String header, Throwable tr) {
        if (tr == null || context == null) {
            Logger.error(TAG, "tr or context is null");
            return false;
        }

        String trace = getStackTrace(tr);
        if (TextUtils.isEmpty(trace)) {
            return false;
        }

        String content = header + "\n" + trace;
        if (!CollectionUtils.isEmptyCollection(keywords)) {
            boolean found = false;
            for (String keyword : keywords) {
                if (content.contains(keyword)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // Only crashes that pass the keyword filter raise the count.
        setCrashCount(crashCount + 1);
        CrashMonitorRecorder.getInstance().saveCrash(content, context);
        return true;
    }

    private String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    /**
     * The stored value is what getCrashCount starts from after a restart. It is written at once,
     * since a crash may end the process right after.
     */
    private void setCrashCount(int crashCount) {
        this.crashCount = crashCount;
        prefs.edit().putInt(CRASH_COUNT_KEY, this.crashCount).commit();
    }

}
