/*
 * Creates and opens the SQLite database behind ShareProvider, holding one user_data table with an
 * auto-increment _id and a text uuid column.
 */
package com.veldevo.nanpure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShareDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME    = "btd_share_db"; //DB名
	private static final int    DB_VERSION = 1;              //DBバージョン

	public static final String TABLE_NAME    = "user_data";		//テーブル名
	public static final String COLUMN_ID     = "_id";			//ユニークID
	public static final String COLUMN_UUID = "uuid";			//UUID

	//テーブル作成用SQL文字列
	private static final String CREATE_STRING = "CREATE TABLE " + TABLE_NAME + " ("
			+ COLUMN_ID  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_UUID + " TEXT" + ");";

	public ShareDbHelper(Context context) {
		// Null cursor factory gives the default cursors; DB_VERSION 1 means onUpgrade is not
		// reached until that number is raised.
		super(context, DB_NAME, null, DB_VERSION);
	}

	//DB作成時に呼ばれる
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when the database file does not yet exist.
		db.execSQL(CREATE_STRING);
	}

	//DBアップデート時に呼ばれる
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
