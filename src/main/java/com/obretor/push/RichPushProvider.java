/*
 * Serves one SQLite table through a ContentProvider. Query, insert and delete pass the selection
 * straight to the table and ignore the URI's path. Update changes nothing and returns 0, and
 * getType returns null.
 */
package com.obretor.push;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Stores rich-push messages until they are shown (authority AppInfo.getAuthority, table richpush). */
public class RichPushProvider extends ContentProvider {
    static final String TABLE = "richpush";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI reads the same table, filtered only by the selection.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite's insert returns -1 on failure, which becomes null. Otherwise the new row id is
        // appended, so id 12 gives the given URI with "/12" at the end.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Database version 1. onUpgrade is empty, so raising the version would leave the
            // existing table unchanged.
            super(context, "obretor_richpush.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER,"
                    + " richpush_msg_id INTEGER, richpush_msg_type INTEGER, richpush_msg_text TEXT,"
                    + " richpush_msg_effectivetime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
