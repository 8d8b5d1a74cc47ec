package com.fentarel.android.ob.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's MediaStore as an app targeting SDK 28 (this one) sees it: rows are
 * inserted, found, moved and deleted by their file path (_data). Robolectric's own media provider
 * follows the scoped-storage rules of newer targets and refuses any _data write. One table per
 * collection (images, video), told apart by the content Uri's path.
 */
public class LegacyMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _data TEXT)");
        return true;
    }

    private static String collection(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? uri.getPath().substring(0, uri.getPath().lastIndexOf('/')) : uri.getPath();
    }

    /** The caller's selection on the Uri's collection (and on its row id, if it names one). */
    private static String where(Uri uri, String selection) {
        String where = TextUtils.isDigitsOnly(uri.getLastPathSegment()) ? "collection = ? AND _id = ?" : "collection = ?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] args) {
        String[] own = TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? new String[]{collection(uri), uri.getLastPathSegment()} : new String[]{collection(uri)};
        if (args == null) return own;
        String[] all = java.util.Arrays.copyOf(own, own.length + args.length);
        System.arraycopy(args, 0, all, own.length, args.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args(uri, args));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
