/*
 * Exposes one SQLite table of theme rows through a ContentProvider with two URI shapes: code 1 for
 * the whole table and code 2 for a single row picked by the numeric id at the end of the path.
 * Each operation matches the URI first and rejects any other with IllegalArgumentException. Insert
 * fills absent columns with defaults, query resolves columns through a projection map, and insert,
 * update and delete send change notifications that cursors from query, registered on their URI,
 * can observe. The nested helper creates the table when the database is first opened.
 */
package com.teltetix.ezdisplay.theme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.theme.ThemeContract;
import dbutil.SelectionUtils;

import java.util.HashMap;

public class ThemeProvider extends ContentProvider {

    private final UriMatcher uriMatcher;
    /**
     * Maps each exposed column name to itself; query hands it to the builder for both URI shapes.
     */
    private final HashMap projectionMap;
    /**
     * Set in onCreate, so every operation relies on onCreate having run first.
     */
    private ThemeDatabaseHelper dbHelper;


    public ThemeProvider(){
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.teltetix.mitenor.themeprovider", "themeTable", 1);
        // '#' matches a numeric segment only, so themeTable/abc matches neither pattern.
        uriMatcher.addURI("com.teltetix.mitenor.themeprovider", "themeTable" + "/#", 2);

        //available columns
        projectionMap = new HashMap();
        projectionMap.put("_id", "_id");
        projectionMap.put("device_name", "device_name");
        projectionMap.put("fw_version", "fw_version");
        projectionMap.put("theme_title", "theme_title");
        projectionMap.put("theme_data", "theme_data");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rows = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                rows = db.delete("themeTable", selection, selectionArgs);
                break;
            case 2:
                // The id is written into the clause as a literal rather than a ? placeholder, so
                // the caller's selectionArgs still line up with the caller's own placeholders
                // only. For themeTable/7 the clause starts as "_id = 7" and is then joined with
                // the caller's selection.
                String newSelection = "_id" + " = " + ContentUris.parseId(uri);
                newSelection = SelectionUtils.concatenateWhere(newSelection, selection);
                rows = db.delete("themeTable", newSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Returns the directory MIME type for the table URI and the item type for a row URI.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.teltetix.mitenor.themeprovider.themeTable";
            case 2:
                return "vnd.android.cursor.item/vnd.com.teltetix.mitenor.themeprovider.themeTable";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues contentValues;
        // Only the table URI accepts inserts; the row id comes from the database.
        if(uriMatcher.match(uri) != 1){
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if(values != null){
            // Works on a copy, so the defaults added below are not written back into the caller's
            // values.
            contentValues = new ContentValues(values);
        }else{
            contentValues = new ContentValues();
        }

        // Absent columns get defaults so that every row has all four fields. device_name is
        // UNIQUE, so a second insert that leaves it out collides on "MiteNor" and fails.
        if (contentValues.containsKey("theme_data") == false) {
            contentValues.put("theme_data", "");
        }
        if (contentValues.containsKey("theme_title") == false) {
            contentValues.put("theme_title", "default");
        }
        if (contentValues.containsKey("device_name") == false) {
            contentValues.put("device_name", "MiteNor");
        }
        if (contentValues.containsKey("fw_version") == false) {
            contentValues.put("fw_version", Integer.valueOf(16124));
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // insert returns -1 when the row cannot be written, for example on a device_name conflict,
        // which leads to the SQLException below.
        long key = db.insert("themeTable", null, contentValues);
        if (key > 0) {
            // The new row URI is built from ThemeContract.THEME_TABLE_URI, not from the URI that
            // was passed in.
            uri = ContentUris.withAppendedId(ThemeContract.THEME_TABLE_URI, key);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        this.dbHelper = new ThemeDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("themeTable");
        String[] args;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setProjectionMap(this.projectionMap);
                // For the table URI the caller's selection and arguments pass through unchanged.
                args = selectionArgs;
                break;
            case 2:
                qb.setProjectionMap(this.projectionMap);
                // The builder puts this clause before the caller's selection, so the row id is
                // bound first.
                qb.appendWhere("_id=?");
                // The id from the last path segment is passed as the leading array, matching the
                // clause order noted above.
                args = SelectionUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // With no sort order, rows come back by _id ascending.
        String orderBy = TextUtils.isEmpty(sortOrder) ? "_id COLLATE LOCALIZED ASC" : sortOrder;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, args, null, null, orderBy);
        // Registers the cursor for change notifications on the requested URI, which insert, update
        // and delete send.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rows;
        switch (uriMatcher.match(uri)) {
            case 1:
                // For the table URI every row matching the caller's selection is updated; a null
                // selection updates all rows.
                rows = db.update("themeTable", values, selection, selectionArgs);
                break;
            case 2:
                // Same inline-id scheme as delete, so selectionArgs apply to the caller's
                // selection only.
                String newSelection = "_id" + " = " + ContentUris.parseId(uri);
                newSelection = SelectionUtils.concatenateWhere(newSelection, selection);
                rows = db.update("themeTable", values, newSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Database file themeDB.db at schema version 1.
     */
    private class ThemeDatabaseHelper extends SQLiteOpenHelper {
        public ThemeDatabaseHelper(Context context) {
            super(context, "themeDB.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // device_name is UNIQUE, so no two rows share a device name; _id is an INTEGER PRIMARY
            // KEY, which SQLite fills with the rowid on insert.
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append("themeTable");
            sb.append(" (");
            sb.append("_id");
            sb.append(" INTEGER PRIMARY KEY,");
            sb.append("device_name");
            sb.append(" TEXT,");
            sb.append("fw_version");
            sb.append(" INTEGER,");
            sb.append("theme_title");
            sb.append(" TEXT,");
            sb.append("theme_data");
            sb.append(" TEXT,");
            sb.append("UNIQUE(");
            sb.append("device_name");
            sb.append(")");
            sb.append(");");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, discarding every stored theme, then recreates it
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + "themeTable");
            onCreate(db);
        }
    }
}
