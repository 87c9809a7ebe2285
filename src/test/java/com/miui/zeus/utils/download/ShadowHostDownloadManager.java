/*
 * A DownloadManager shadow that keeps Robolectric's stored requests but answers query with a
 * MatrixCursor built from those request shadows, one row per known id. The reason column comes
 * from a map that the test fills through setReason; ids without an entry report 0. The resetter
 * clears both the inherited state and the reasons between tests.
 */
package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's DownloadManager: Robolectric's, whose query cursor reads its rows as a phone's does
 * (sizes and reason as ints too, the local file name, a reason the test sets).
 */
@Implements(DownloadManager.class)
public class ShadowHostDownloadManager extends ShadowDownloadManager {
    /**
     * Reason per download id; a concurrent map, since query may read it off the test thread while
     * the test writes it.
     */
    private static final Map<Long, Integer> REASONS = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        // Both the inherited request state and the reasons must be cleared, or one test's rows and
        // reasons would carry into the next.
        ShadowDownloadManager.reset();
        REASONS.clear();
    }

    public static void setReason(long id, int reason) {
        REASONS.put(id, reason);
    }

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Enqueueing is left unchanged; only the query side differs from Robolectric's.
        return super.enqueue(request);
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LOCAL_FILENAME});
        // Only the ids the query names are looked up; unknown ids are skipped, so the cursor can
        // be empty.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest row = Shadow.extract(request);
                // Values follow the column order above; the local file name is the path of the
                // request's destination URI.
                cursor.addRow(new Object[] {id, row.getStatus(), REASONS.getOrDefault(id, 0), row.getTitle(),
                        row.getTotalSize(), row.getBytesSoFar(), row.getDestination().getPath()});
            }
        }
        return cursor;
    }
}
