/*
 * Turns the engine's start and end calls into rows of the rpksession table. A start inserts a row
 * and remembers its URI under the package name, and an end writes the end time into that row. Both
 * writes run as tasks on StatisticDispatcher's single worker thread, so an end queued after its
 * start finds the start's URI already stored. Records dispatched while the dispatcher is stopped
 * are never written.
 */
package cn.dradaria.hybrid.impl;

import android.content.ContentValues;
import android.net.Uri;

import cn.dradaria.hybrid.persistence.RpkSessionTable;
import cn.dradaria.hybrid.persistence.bean.RpkSessionBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.brivirel.runtime.StatisticsProvider;
import org.brivirel.runtime.e;

/**
 * The engine's "statistics" provider: each quick-app session is recorded in NubiaProvider's
 * rpksession table, its start when the app opens and its end when it closes.
 */
public class StatisticsProviderImpl implements StatisticsProvider {
    /**
     * Holds the open row for each package. A second start of the same package before its end
     * replaces the stored URI, so only the later row gets an end time.
     */
    private final Map<String, Uri> mOpenSessions = new ConcurrentHashMap<String, Uri>();

    @Override
    public void recordAppStart(String packageName, String version) {
        final RpkSessionBean session = new RpkSessionBean();
        session.rpkPackageName = packageName;
        if (version != null) {
            session.rpkVersion = version;
        }
        // The time is taken on the caller's thread rather than on the worker, so a delay in the
        // queue does not shift it.
        session.startTime = System.currentTimeMillis();
        StatisticDispatcher.getInstance().dispatch(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(RpkSessionTable.Columns.RPK_PACKAGE_NAME, session.rpkPackageName);
                values.put(RpkSessionTable.Columns.RPK_VERSION, session.rpkVersion);
                values.put(RpkSessionTable.Columns.RPK_START_TIME, session.startTime);
                Uri uri = e.a().c().getContentResolver().insert(RpkSessionTable.getContentUri(), values);
                // When the insert returns no URI nothing is stored, so the matching end finds no
                // row and writes nothing.
                if (uri != null) {
                    mOpenSessions.put(session.rpkPackageName, uri);
                }
            }
        });
    }

    @Override
    public void recordAppEnd(final String packageName) {
        final long endTime = System.currentTimeMillis();
        StatisticDispatcher.getInstance().dispatch(new Runnable() {
            @Override
            public void run() {
                // remove rather than get, so each session is closed at most once, and an end
                // without a recorded start is ignored.
                Uri uri = mOpenSessions.remove(packageName);
                if (uri != null) {
                    ContentValues values = new ContentValues();
                    values.put(RpkSessionTable.Columns.RPK_END_TIME, endTime);
                    e.a().c().getContentResolver().update(uri, values, null, null);
                }
            }
        });
    }
}
