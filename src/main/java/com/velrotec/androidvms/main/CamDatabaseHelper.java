/*
 * Defines the single SQLite table that stores camera and server connection entries, and lets the
 * Android open-helper create it on first use and rebuild it when the schema version rises. The
 * column-name constants are shared with CamDatabaseManager for every insert, update and query, so
 * renaming a constant changes both the schema and the reads and writes together.
 */
package com.velrotec.androidvms.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CamDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Changing this name opens a different database file, leaving rows stored under the old name
	 * unread.
	 */
	static final String DB_NAME = "VMS_SERVER_3.DB";

	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops the table and
	 * loses every saved entry.
	 */
	static final int DB_VERSION = 2;

	public static final String TABLE_NAME = "VMS_CAM_LIST";
	public static final String _ID = "_id";
	
	public static final String VMS_TITLE = "title";
	public static final String VMS_ADDRESS = "address";
	public static final String VMS_PORT = "port";
	public static final String VMS_USER_ID = "user_id";
	public static final String VMS_USER_PW = "user_pw";
	public static final String VMS_CHANNEL_ALIAS = "cam_id";
	public static final String VMS_CAM_AUDIO_INCLUDED = "cam_audio_included";
	public static final String VMS_CAM_FACING_BACK = "cam_facing_back";
	public static final String VMS_CAM_FRONT_ID = "cam_front_id";
	public static final String VMS_CAM_FRONT_WIDTH = "cam_front_width";
	public static final String VMS_CAM_FRONT_HEIGHT = "cam_front_height";
	public static final String VMS_CAM_FRONT_BITRATE = "cam_front_bitrate";
	public static final String VMS_CAM_BACK_ID = "cam_back_id";
	public static final String VMS_CAM_BACK_WIDTH = "cam_back_width";
	public static final String VMS_CAM_BACK_HEIGHT = "cam_back_height";
	public static final String VMS_CAM_BACK_BITRATE = "cam_back_bitrate";
	public static final String VMS_INT_OPTION1 = "option_int1";
	public static final String VMS_INT_OPTION2 = "option_int2";
	public static final String VMS_INT_OPTION3 = "option_int3";
	public static final String VMS_STR_OPTION1 = "option_str1";
	public static final String VMS_STR_OPTION2 = "option_str2";
	public static final String VMS_STR_OPTION3 = "option_str3";
	
	/**
	 * Camera id columns default to -1 while the other integer columns default to 0; the NOT NULL
	 * text columns make an insert fail if title, address, user id, password or channel alias is
	 * null.
	 */
	private static final String CREATE_TABLE = "create table " + TABLE_NAME
			+ "(" + _ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ VMS_TITLE + " TEXT NOT NULL, "
			+ VMS_ADDRESS + " TEXT NOT NULL, "
			+ VMS_PORT+ " INTEGER DEFAULT 0, "
			+ VMS_USER_ID + " TEXT NOT NULL, "
			+ VMS_USER_PW + " TEXT NOT NULL, "
			+ VMS_CHANNEL_ALIAS + " TEXT NOT NULL, "
			+ VMS_CAM_AUDIO_INCLUDED + " INTEGER DEFAULT 0, "
			+ VMS_CAM_FACING_BACK + " INTEGER DEFAULT 0, "
			+ VMS_CAM_FRONT_ID + " INTEGER DEFAULT -1, "
			+ VMS_CAM_FRONT_WIDTH + " INTEGER DEFAULT 0, "
			+ VMS_CAM_FRONT_HEIGHT + " INTEGER DEFAULT 0, "
			+ VMS_CAM_FRONT_BITRATE + " INTEGER DEFAULT 0, "
			+ VMS_CAM_BACK_ID + " INTEGER DEFAULT -1, "
			+ VMS_CAM_BACK_WIDTH + " INTEGER DEFAULT 0, "
			+ VMS_CAM_BACK_HEIGHT + " INTEGER DEFAULT 0, "
			+ VMS_CAM_BACK_BITRATE + " INTEGER DEFAULT 0, "
			+ VMS_INT_OPTION1 + " INTEGER DEFAULT 0, "
			+ VMS_INT_OPTION2 + " INTEGER DEFAULT 0, "
			+ VMS_INT_OPTION3 + " INTEGER DEFAULT 0, "
			+ VMS_STR_OPTION1 + " TEXT, "
			+ VMS_STR_OPTION2 + " TEXT, "
			+ VMS_STR_OPTION3 + " TEXT"
			+ ");";
	
	public CamDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first is needed because the create statement has no IF NOT EXISTS and would
		// fail on the existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
