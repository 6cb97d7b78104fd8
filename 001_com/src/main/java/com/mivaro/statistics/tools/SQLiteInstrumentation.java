/*
 * Wraps each SQLiteDatabase operation in a static method that takes the database as its first
 * argument, runs the same operation with the remaining arguments, and returns its result
 * unchanged. When StatisticsUtils.needCodePerfData() is false, the call passes straight through
 * and nothing is recorded. Otherwise newOperation builds a CodePerfBean tagged with the operation
 * name. Extras then record an operation flag, the database file name and, for table-based calls,
 * the table name. After the call, finishOperation marks the end and appends the bean through
 * syncList to the list shared with SNInstrumentation.
 */
package com.mivaro.statistics.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.CancellationSignal;

import com.mivaro.statistics.agent.annotation.ReplaceCallSite;
import com.mivaro.statistics.beans.CodePerfBean;

/**
 * Holds no state of its own; every recorded bean goes to SNInstrumentation.mCodePerfList, so the
 * count that triggers a flush in syncList includes any bean already in that list.
 */
public class SQLiteInstrumentation {

    /**
     * Records a delete under opFlag "d"; the int returned by db.delete is passed back untouched,
     * so callers see the same row count as with a direct call.
     */
    @ReplaceCallSite
    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        // Checked on every call, so a change of the flag takes effect on the next operation; in
        // the pass-through path no bean is created and getDbFileName is not called.
        if (!StatisticsUtils.needCodePerfData()) {
            return db.delete(table, whereClause, whereArgs);
        }

        // The extras are filled in here, before the database call, so nothing but the call itself
        // runs between these lines and finishOperation.
        CodePerfBean codePerfBean = newOperation("delete");
        codePerfBean.getExtras().put("opFlag", "d");
        // getDbFileName keeps only the part after the last slash of db.getPath(), so two databases
        // with the same file name in different directories get the same dbName.
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        int result = db.delete(table, whereClause, whereArgs);

        // Reached only when db.delete returns normally; finishOperation then marks the end and
        // queues the bean.
        finishOperation(codePerfBean);

        return result;
    }

    /**
     * Raw SQL carries no table argument, so execSQL records only opFlag "sql" and dbName, with no
     * tbName extra; the statement text itself is not stored.
     */
    @ReplaceCallSite
    public static void execSQL(SQLiteDatabase db, String sql) throws SQLException {
        if (!StatisticsUtils.needCodePerfData()) {
            db.execSQL(sql);
            return;
        }

        CodePerfBean codePerfBean = newOperation("execSQL");
        codePerfBean.getExtras().put("opFlag", "sql");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        db.execSQL(sql);

        finishOperation(codePerfBean);
    }

    /**
     * Produces the same record as the one-argument execSQL; the bind arguments go to db.execSQL
     * and are not put into the bean.
     */
    @ReplaceCallSite
    public static void execSQL(SQLiteDatabase db, String sql, Object[] bindArgs) throws SQLException {
        if (!StatisticsUtils.needCodePerfData()) {
            db.execSQL(sql, bindArgs);
            return;
        }

        CodePerfBean codePerfBean = newOperation("execSQL");
        codePerfBean.getExtras().put("opFlag", "sql");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        db.execSQL(sql, bindArgs);

        finishOperation(codePerfBean);
    }

    /**
     * Records opFlag "i" with the table name; the row id from db.insert, which is -1 when the
     * insert fails, is returned as it is.
     */
    @ReplaceCallSite
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.insert(table, nullColumnHack, values);
        }

        CodePerfBean codePerfBean = newOperation("insert");
        codePerfBean.getExtras().put("opFlag", "i");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        long result = db.insert(table, nullColumnHack, values);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * Shares opFlag "i" with insert and insertWithOnConflict, so these three are told apart only
     * by the tag passed to newOperation.
     */
    @ReplaceCallSite
    public static long insertOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values)
            throws SQLException {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.insertOrThrow(table, nullColumnHack, values);
        }

        CodePerfBean codePerfBean = newOperation("insertOrThrow");
        codePerfBean.getExtras().put("opFlag", "i");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        long result = db.insertOrThrow(table, nullColumnHack, values);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * The conflictAlgorithm is passed through to the database but not recorded; the bean is tagged
     * insertWithOnConflict.
     */
    @ReplaceCallSite
    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
                                            ContentValues initialValues, int conflictAlgorithm) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        }

        CodePerfBean codePerfBean = newOperation("insertWithOnConflict");
        codePerfBean.getExtras().put("opFlag", "i");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        long result = db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * All query overloads record opFlag "q"; the selection, arguments and limit reach db.query,
     * but only the table name is kept in the extras.
     */
    @ReplaceCallSite
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns,
                               String selection, String[] selectionArgs, String groupBy,
                               String having, String orderBy, String limit) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        CodePerfBean codePerfBean = newOperation("query");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns,
                               String selection, String[] selectionArgs, String groupBy,
                               String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        // Below JELLY_BEAN this overload returns null without querying and before checking
        // needCodePerfData, so callers on such devices receive no Cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (!StatisticsUtils.needCodePerfData()) {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        }

        CodePerfBean codePerfBean = newOperation("query");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * queryWithFactory is tagged with its own name but still flagged "q", so grouping by opFlag
     * puts it with the plain queries.
     */
    @ReplaceCallSite
    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory,
                                          boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs, String groupBy,
                                          String having, String orderBy, String limit) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        CodePerfBean codePerfBean = newOperation("queryWithFactory");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory,
                                          boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs, String groupBy,
                                          String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        // Same early null return below JELLY_BEAN as the other CancellationSignal overloads,
        // placed before the flag check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (!StatisticsUtils.needCodePerfData()) {
            return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        }

        CodePerfBean codePerfBean = newOperation("queryWithFactory");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * The seven-argument form calls db.query without a limit; the recorded extras match the other
     * table-based query overloads.
     */
    @ReplaceCallSite
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having,
                               String orderBy) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }

        CodePerfBean codePerfBean = newOperation("query");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having,
                               String orderBy, String limit) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        CodePerfBean codePerfBean = newOperation("query");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        Cursor result = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * rawQuery takes SQL text instead of a table, so the bean has opFlag "q" and dbName but no
     * tbName.
     */
    @ReplaceCallSite
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.rawQuery(sql, selectionArgs);
        }

        CodePerfBean codePerfBean = newOperation("rawQuery");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        Cursor result = db.rawQuery(sql, selectionArgs);

        // The bean ends as soon as rawQuery returns the Cursor, before the caller reads any rows
        // from it.
        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        // Returns null below JELLY_BEAN before any other check, like the other overloads that take
        // a CancellationSignal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (!StatisticsUtils.needCodePerfData()) {
            return db.rawQuery(sql, selectionArgs, cancellationSignal);
        }

        CodePerfBean codePerfBean = newOperation("rawQuery");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        Cursor result = db.rawQuery(sql, selectionArgs, cancellationSignal);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * editTable is passed through to db.rawQueryWithFactory but is not used as tbName; only dbName
     * and opFlag "q" are recorded.
     */
    @ReplaceCallSite
    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory,
                                             String sql, String[] selectionArgs, String editTable) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
        }

        CodePerfBean codePerfBean = newOperation("rawQueryWithFactory");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        Cursor result = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory,
                                             String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (!StatisticsUtils.needCodePerfData()) {
            return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
        }

        CodePerfBean codePerfBean = newOperation("rawQueryWithFactory");
        codePerfBean.getExtras().put("opFlag", "q");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));

        Cursor result = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * replace and replaceOrThrow both use opFlag "r", distinct from the "i" used by the insert
     * family.
     */
    @ReplaceCallSite
    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.replace(table, nullColumnHack, initialValues);
        }

        CodePerfBean codePerfBean = newOperation("replace");
        codePerfBean.getExtras().put("opFlag", "r");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        long result = db.replace(table, nullColumnHack, initialValues);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static long replaceOrThrow(SQLiteDatabase db, String table, String nullColumnHack,
                                      ContentValues initialValues) throws SQLException {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.replaceOrThrow(table, nullColumnHack, initialValues);
        }

        CodePerfBean codePerfBean = newOperation("replaceOrThrow");
        codePerfBean.getExtras().put("opFlag", "r");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        long result = db.replaceOrThrow(table, nullColumnHack, initialValues);

        finishOperation(codePerfBean);

        return result;
    }

    /**
     * update and updateWithOnConflict record opFlag "u" and return the affected row count from the
     * database unchanged.
     */
    @ReplaceCallSite
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.update(table, values, whereClause, whereArgs);
        }

        CodePerfBean codePerfBean = newOperation("update");
        codePerfBean.getExtras().put("opFlag", "u");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        int result = db.update(table, values, whereClause, whereArgs);

        finishOperation(codePerfBean);

        return result;
    }

    @ReplaceCallSite
    public static int updateWithOnConflict(SQLiteDatabase db, String table, ContentValues values,
                                           String whereClause, String[] whereArgs, int conflictAlgorithm) {
        if (!StatisticsUtils.needCodePerfData()) {
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }

        CodePerfBean codePerfBean = newOperation("updateWithOnConflict");
        codePerfBean.getExtras().put("opFlag", "u");
        codePerfBean.getExtras().put("dbName", getDbFileName(db));
        codePerfBean.getExtras().put("tbName", table);

        int result = db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);

        finishOperation(codePerfBean);

        return result;
    }


    /**
     * Appends a finished bean to SNInstrumentation.mCodePerfList and asks StatisticsService's
     * handler to process message 10 once the list grows past 100 entries. The method lock and the
     * list lock are separate; the inner block on the list itself guards the add against other code
     * that locks the same list.
     */
    public synchronized static void syncList(CodePerfBean dataBean) {
        // A null bean is ignored: nothing is added and no message is sent.
        if (dataBean == null) {
            return;
        }

        int size = 0;

        synchronized (SNInstrumentation.mCodePerfList) {
            size = SNInstrumentation.mCodePerfList.size();
            SNInstrumentation.mCodePerfList.add(dataBean);
            // size is the list length right after this add, read under the list lock; for example,
            // 100 entries before the add gives 101, which passes the check below, while 99 gives
            // 100, which does not.
            size = size + 1;
        }

        StatLogger.logDebug("sqlite...syncList: " + dataBean);

        // The message is sent after every add while the list stays above 100, not only on the
        // first crossing; what message 10 does is up to the service's handler.
        if (size > 100) {
            final StatisticsService service = StatisticsService.getInstance();
            service.getHandler().sendEmptyMessage(10);
        }
    }


    /**
     * Every bean from this class uses type SQLITE and the label SQLiteDatabase; only tag varies,
     * holding the name of the wrapped method.
     */
    private static CodePerfBean newOperation(String tag) {
        return new CodePerfBean(CodePerfBean.CodePerfType.SQLITE, "SQLiteDatabase", tag);
    }

    /**
     * markEnd runs before syncList, so the bean is complete when it enters the shared list.
     */
    private static void finishOperation(CodePerfBean bean) {
        bean.markEnd();
        syncList(bean);
    }

    /**
     * Returns the text after the last '/' of db.getPath(); for example, "/a/b/notes.db" gives
     * "notes.db".
     */
    private static String getDbFileName(SQLiteDatabase db) {
        String path = db.getPath();
        // A null path gives an empty name instead of a NullPointerException from lastIndexOf.
        if (path == null) {
            return "";
        }
        int start = path.lastIndexOf("/");
        // A path ending in '/' also yields an empty string, since start + 1 then equals the
        // length.
        if (start >= 0) {
            return path.substring(start + 1, path.length());
        }
        // A path with no '/' at all, such as "notes.db", gives an empty name rather than the path
        // itself.
        return "";
    }
}
