/*
 * Serves the user_data table to other apps through a content provider. Query uses a projection map
 * and strict mode; insert returns the new row's URI. Delete and update ignore the selection and
 * match by _id using selectionArgs.
 */
package com.veldevo.nanpure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

public class ShareProvider extends ContentProvider{

	public static final String AUTHORITY = "com.veldevo.nanpure.shareprovider";
	ShareDbHelper helper;
	@Override
	public boolean onCreate() {
		// The database opens on the first get*Database call, not here.
		helper=new ShareDbHelper(getContext());
		return false;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=helper.getReadableDatabase();
		SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
		qb.setTables(ShareDbHelper.TABLE_NAME);
		// Each requested column maps to itself; with a null projection no map is set and every
		// column is returned.
		if (projection != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			int n = projection.length;
			for (int i = 0; i < n; i++) {
				// projectionはデータベースのテーブルの列名を表しているので
				// projectionをそのままmapのキーとして使う
				map.put(projection[i], projection[i]);
			}
			qb.setProjectionMap(map);
		}
		// setStrict exists only from API 14.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			qb.setStrict(true);
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder, null);
		return c;
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri u=null;
		SQLiteDatabase db=helper.getWritableDatabase();
		long rowId=db.insert(ShareDbHelper.TABLE_NAME,
				null, values);
		// insert returns -1 on failure, which leaves the result null; row 5 yields the given URI
		// with "/5" appended.
		if(rowId>=0){
			u=Uri.withAppendedPath(uri, String.valueOf(rowId));
		}
		return u;

	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// The selection string is not used; selectionArgs must hold exactly one _id value.
		return helper.getWritableDatabase().delete(ShareDbHelper.TABLE_NAME, "_id = ?", selectionArgs);
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		return helper.getWritableDatabase().update(ShareDbHelper.TABLE_NAME, values,"_id = ?",selectionArgs);
	}

	/**
	 * Content URI and column names for clients building requests.
	 */
	public static class USERDATA{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user_data");
		public static class Columns{
			public static final String ID = "_id";
			public static final String UUID = "uuid";

		}
	}
}
