/*
 * Exposes two SQLite tables, "key_value" and "remain_data", as a ContentProvider under an
 * authority built from the host package name. onCreate maps the path "key_value" to code 0 and
 * "remain_data" to code 1. Each CRUD method switches on that code to pick the table name. Writes
 * are synchronized on the provider instance. After a successful write, observers are notified on
 * the new row's URI or on the table's content URI. Exceptions are caught and logged rather than
 * thrown. Callers see a null URI or cursor, -1 from delete and update, or a lower count from
 * bulkInsert.
 */
package com.mivaro.statistics.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mivaro.statistics.database.DatabaseHelper;
import com.mivaro.statistics.database.DbContract;
import com.mivaro.statistics.tools.StatLogger;

public class StatisticContentProvider extends ContentProvider {

    /**
     * Static and shared by the whole process; getAuthority returns null until initAuthority or
     * onCreate has set it.
     */
    private static String authority;

    // 标识创建后的ContentUris
    private static UriMatcher uriMatcher;

    /**
     * Created in onCreate; each operation asks it for a readable or writable database on every
     * call instead of holding one open.
     */
    private DatabaseHelper cacheHelper;

    public static String getAuthority() {
        return authority;
    }

    /**
     * Derives a per-app authority, e.g. package "a.b" gives
     * "a.b.cloudytrace.StatisticContentProvider", so two apps embedding this code do not share one
     * authority.
     */
    public static void initAuthority(Context context) {
        authority = context.getPackageName() + ".cloudytrace.StatisticContentProvider";
    }

    @Override
    public boolean onCreate() {
        // Any URI not added below matches UriMatcher.NO_MATCH (-1), which every method routes to
        // its default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // An authority already set through initAuthority is kept; otherwise it is derived from the
        // provider's own context.
        if (authority == null) {
            initAuthority(getContext());
        }

        // Only the bare paths match, so a row URI such as ".../key_value/5" matches neither code
        // and is ignored by every operation.
        uriMatcher.addURI(authority, "key_value", 0);
        uriMatcher.addURI(authority, "remain_data", 1);
        // 创建数据库
        cacheHelper = new DatabaseHelper(getContext());

        if (cacheHelper == null) {
            return false;
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {

            // A fresh readable database is requested per query; the first call may create or
            // upgrade the schema inside DatabaseHelper.
            SQLiteDatabase db = cacheHelper.getReadableDatabase();

            switch (uriMatcher.match(uri)) {
                case 0:
                    // groupBy and having are passed as null; projection, selection and sort order
                    // come straight from the caller.
                    cursor = db.query("key_value", projection, selection, selectionArgs, null,
                            null, sortOrder);
                    break;
                case 1:
                    cursor = db.query("remain_data", projection, selection, selectionArgs, null,
                            null, sortOrder);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StatLogger.logError("query Error: exception--" + e.getMessage());
        }

        // The caller must close the returned cursor; null means the URI did not match or the query
        // threw.
        return cursor;
    }

    /**
     * Synchronized so inserts, updates, deletes and bulk inserts on this instance never
     * interleave.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        try {
            SQLiteDatabase db = cacheHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case 0:
                    // With CONFLICT_REPLACE, a row clashing on a unique key replaces the old one
                    // instead of failing. A return of -1 (error) fails the id > 0 check.
                    long id = db.insertWithOnConflict("key_value", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (id > 0) {
                        // The new row id is appended to the table URI, e.g. id 12 gives
                        // CONTENT_URI/12, and that single-row URI is both notified and returned.
                        insertedUri = ContentUris.appendId(DbContract.KeyValueTable.CONTENT_URI.buildUpon(), id).build();
                        // 通知数据已经改变
                        getContext().getContentResolver().notifyChange(insertedUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to insert row into " + uri);
                    }
                    break;
                case 1:
                    long rowId = db.insertWithOnConflict("remain_data", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (rowId > 0) {
                        insertedUri = ContentUris.appendId(DbContract.RemainDataTable.CONTENT_URI.buildUpon(), rowId)
                                .build();
                        // 通知数据已经改变
                        getContext().getContentResolver().notifyChange(insertedUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to insert row into " + uri);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StatLogger.logError("insert Error: exception--" + e.getMessage());
        }

        return insertedUri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Wraps repeated insert calls in one transaction on the same database. The reentrant lock lets
     * insert run while bulkInsert already holds it. Because insert catches its own errors, a
     * failed row returns null and is not counted. With 3 values where the second fails, the result
     * is 2 and the loop still reaches setTransactionSuccessful.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        int numValues = 0;

        SQLiteDatabase db = cacheHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (int i = 0; i < values.length; i++) {
                if (insert(uri, values[i]) != null) {
                    numValues++;
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            StatLogger.logError("bulkInsert Error: exception--" + e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; an exception
            // thrown in the loop rolls everything back.
            db.endTransaction();
        }

        return numValues;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // -1 marks an unmatched URI or a failure before the delete ran, distinct from 0 rows
        // deleted.
        int rowsDeleted = -1;

        try {
            SQLiteDatabase db = cacheHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case 0:
                    // A null selection deletes every row of the table.
                    rowsDeleted = db.delete("key_value", selection, selectionArgs);
                    if (rowsDeleted > 0) {
                        // The whole table URI is notified because a single delete may remove many
                        // rows.
                        Uri deleteUri = DbContract.KeyValueTable.CONTENT_URI;
                        getContext().getContentResolver().notifyChange(deleteUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to delete row " + uri);
                    }
                    break;
                case 1:
                    rowsDeleted = db.delete("remain_data", selection, selectionArgs);
                    if (rowsDeleted > 0) {
                        Uri deleteUri = DbContract.RemainDataTable.CONTENT_URI;
                        getContext().getContentResolver().notifyChange(deleteUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to delete row " + uri);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StatLogger.logError("delete Error: exception--" + e.getMessage());
        }

        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // -1 means no matching URI or a failure before the update ran, as opposed to 0 rows
        // changed.
        int rowsUpdated = -1;

        try {
            SQLiteDatabase db = cacheHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case 0:
                    rowsUpdated = db.update("key_value", values, selection, selectionArgs);
                    // Observers are notified only when at least one row actually changed.
                    if (rowsUpdated > 0) {
                        Uri updateUri = DbContract.KeyValueTable.CONTENT_URI;
                        getContext().getContentResolver().notifyChange(updateUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to update row " + uri);
                    }
                    break;

                case 1:
                    rowsUpdated = db.update("remain_data", values, selection, selectionArgs);
                    if (rowsUpdated > 0) {
                        Uri updateUri = DbContract.RemainDataTable.CONTENT_URI;
                        getContext().getContentResolver().notifyChange(updateUri, null);
                    } else {
                        StatLogger.logInfo("Error: Failed to update row " + uri);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            StatLogger.logError("update Error: exception--" + e.getMessage());
        }

        return rowsUpdated;
    }
}
