/*
 * Wraps the camera table in create, read, update, delete and reorder operations that map between
 * VMSCamItem fields and the columns named in CamDatabaseHelper. All methods share the mDatabase
 * handle, which only open() assigns, so open() must run before any other call and close() ends its
 * use. Each write runs inside its own transaction: reaching setTransactionSuccessful commits it,
 * while an SQLiteException is logged and rolled back by endTransaction instead of being thrown.
 * Reads return either a cursor the caller walks or a single VMSCamItem built from one row.
 */
package com.velrotec.androidvms.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class CamDatabaseManager {
	private final Context mContext;
	/**
	 * Writable handle shared by every operation; null until open() runs.
	 */
	private SQLiteDatabase mDatabase;
	private CamDatabaseHelper mDbHelper;

	public CamDatabaseManager(Context context) {
		this.mContext = context;
	}

	public CamDatabaseManager open() throws SQLException {
		// Each call builds a new helper; on a fresh install the first getWritableDatabase runs
		// onCreate, and on a lower stored version it runs onUpgrade.
		mDbHelper = new CamDatabaseHelper(mContext);
		mDatabase = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper closes the database that mDatabase refers to, so open() must run
		// again before further use.
		mDbHelper.close();
	}
	
	/**
	 * Copies the item fields in the same order as the long overload; _id is not passed because the
	 * table assigns it.
	 */
	public long insert(VMSCamItem camItem) {
		return insert(
				camItem.title, 
				camItem.address, 
				camItem.port, 
				camItem.userID, 
				camItem.userPW,
				camItem.vmsChannelAlias,  
				camItem.vmsCamAudioIncluded,  
				camItem.vmsCamFacingBack, 
				camItem.camFrontId, 
				camItem.camFrontWidth, 
				camItem.camFrontHeight, 
				camItem.camFrontBitrate, 
				camItem.camBackId, 
				camItem.camBackWidth, 
				camItem.camBackHeight, 
				camItem.camBackBitrate);
	}

	public long insert(
			String title, 
			String address, 
			int port, 
			String userID, 
			String userPW,
			String vmsChannelAlias,  
			boolean vmsCamAudioIncluded,  
			boolean vmsCamFacingBack, 
			int camFrontId, 
			int camFrontWidth, 
			int camFrontHeight, 
			int camFrontBitrate, 
			int camBackId, 
			int camBackWidth, 
			int camBackHeight, 
			int camBackBitrate) {
		// Stays -1 when an SQLiteException is caught, matching the -1 that SQLiteDatabase.insert
		// itself returns on failure.
		long result = -1;

		mDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(CamDatabaseHelper.VMS_TITLE, title);
			values.put(CamDatabaseHelper.VMS_ADDRESS, address);
			values.put(CamDatabaseHelper.VMS_PORT, port);
			values.put(CamDatabaseHelper.VMS_USER_ID, userID);
			values.put(CamDatabaseHelper.VMS_USER_PW, userPW);
			values.put(CamDatabaseHelper.VMS_CHANNEL_ALIAS, vmsChannelAlias);
			// The boolean is stored as 1 or 0, which getInfo turns back into true only for 1.
			values.put(CamDatabaseHelper.VMS_CAM_AUDIO_INCLUDED, vmsCamAudioIncluded);
			values.put(CamDatabaseHelper.VMS_CAM_FACING_BACK, vmsCamFacingBack);
			
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_ID, camFrontId);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_WIDTH, camFrontWidth);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_HEIGHT, camFrontHeight);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_BITRATE, camFrontBitrate);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_ID, camBackId);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_WIDTH, camBackWidth);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_HEIGHT, camBackHeight);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_BITRATE, camBackBitrate);
			// Returns the new row's _id, which callers keep to update or delete this entry later.
			result = mDatabase.insert(CamDatabaseHelper.TABLE_NAME, null, values);
			// Marking success before endTransaction commits the row; without it the finally block
			// would roll the insert back.
			mDatabase.setTransactionSuccessful();
			Log.d("DataManager", "Insert : " + result);
		} catch (SQLiteException e) {
			Log.d("DataManager", e.toString());
		} finally {
			mDatabase.endTransaction();
		}
		return result;
	}
	
	/**
	 * Unlike insert, this passes _id, which selects the row to overwrite.
	 */
	public int update(VMSCamItem camItem) {
		return update(camItem._id,
				camItem.title, 
				camItem.address, 
				camItem.port, 
				camItem.userID, 
				camItem.userPW,
				camItem.vmsChannelAlias,  
				camItem.vmsCamAudioIncluded,  
				camItem.vmsCamFacingBack, 
				camItem.camFrontId, 
				camItem.camFrontWidth, 
				camItem.camFrontHeight, 
				camItem.camFrontBitrate, 
				camItem.camBackId, 
				camItem.camBackWidth, 
				camItem.camBackHeight, 
				camItem.camBackBitrate);
	}

	/**
	 * UPDATE existing cam item into Database
	 * 
	 * @param title
	 * @param address
	 * @return number of rows updated, or -1 on error
	 */
	public int update(long _id,
			String title, 
			String address, 
			int port, 
			String userID, 
			String userPW,
			String vmsChannelAlias,  
			boolean vmsCamAudioIncluded,  
			boolean vmsCamFacingBack, 
			int camFrontId, 
			int camFrontWidth, 
			int camFrontHeight, 
			int camFrontBitrate, 
			int camBackId, 
			int camBackWidth, 
			int camBackHeight, 
			int camBackBitrate) {
		// Stays -1 only when an SQLiteException is caught; an _id that matches no row yields 0.
		int result = -1;

		mDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(CamDatabaseHelper.VMS_TITLE, title);
			values.put(CamDatabaseHelper.VMS_ADDRESS, address);
			values.put(CamDatabaseHelper.VMS_PORT, port);
			values.put(CamDatabaseHelper.VMS_USER_ID, userID);
			values.put(CamDatabaseHelper.VMS_USER_PW, userPW);
			values.put(CamDatabaseHelper.VMS_CHANNEL_ALIAS, vmsChannelAlias);
			values.put(CamDatabaseHelper.VMS_CAM_AUDIO_INCLUDED, vmsCamAudioIncluded);
			values.put(CamDatabaseHelper.VMS_CAM_FACING_BACK, vmsCamFacingBack);
			
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_ID, camFrontId);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_WIDTH, camFrontWidth);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_HEIGHT, camFrontHeight);
			values.put(CamDatabaseHelper.VMS_CAM_FRONT_BITRATE, camFrontBitrate);
			
			values.put(CamDatabaseHelper.VMS_CAM_BACK_ID, camBackId);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_WIDTH, camBackWidth);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_HEIGHT, camBackHeight);
			values.put(CamDatabaseHelper.VMS_CAM_BACK_BITRATE, camBackBitrate);
			// Every column except _id and the option columns is replaced, so each argument must
			// carry its current value, not just the changed ones.
			result = mDatabase.update(CamDatabaseHelper.TABLE_NAME, values, CamDatabaseHelper._ID + " = " + _id, null);
			mDatabase.setTransactionSuccessful();

		} catch (SQLiteException e) {
			Log.d("DataManager", e.toString());
		} finally {
			mDatabase.endTransaction();
		}

		return result;
	}
	
	/**
	 * Only the item's _id is used; its other fields are ignored.
	 */
	public void delete(VMSCamItem camItem){
		delete(camItem._id);
	}

	/**
	 * DELETE cam item from Database
	 * 
	 * @param _id
	 */
	public void delete(long _id) {

		mDatabase.beginTransaction();
		try {
			// An _id that matches no row deletes nothing and raises no error.
			mDatabase.delete(CamDatabaseHelper.TABLE_NAME, CamDatabaseHelper._ID + "=" + _id, null);
			mDatabase.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.d("DataManager", e.toString());
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Get cursor to loop on items
	 * @return cursor to items
	 */
	public Cursor fetch() {
		// Column order here fixes cursor indexes: 0 is _id, 1 is title, and so on up to 16 for the
		// back bitrate; the option columns are not selected.
		String[] columns = new String[] { CamDatabaseHelper._ID,
				CamDatabaseHelper.VMS_TITLE, 
				CamDatabaseHelper.VMS_ADDRESS,
				CamDatabaseHelper.VMS_PORT,
				CamDatabaseHelper.VMS_USER_ID,
				CamDatabaseHelper.VMS_USER_PW,
				CamDatabaseHelper.VMS_CHANNEL_ALIAS,
				CamDatabaseHelper.VMS_CAM_AUDIO_INCLUDED,
				CamDatabaseHelper.VMS_CAM_FACING_BACK,
				CamDatabaseHelper.VMS_CAM_FRONT_ID, 
				CamDatabaseHelper.VMS_CAM_FRONT_WIDTH,
				CamDatabaseHelper.VMS_CAM_FRONT_HEIGHT,
				CamDatabaseHelper.VMS_CAM_FRONT_BITRATE,
				CamDatabaseHelper.VMS_CAM_BACK_ID, 
				CamDatabaseHelper.VMS_CAM_BACK_WIDTH,
				CamDatabaseHelper.VMS_CAM_BACK_HEIGHT,
				CamDatabaseHelper.VMS_CAM_BACK_BITRATE
		};
		Cursor cursor = mDatabase.query(CamDatabaseHelper.TABLE_NAME, columns, null, null, null, null,
				null);
		if (cursor != null) {
			// The returned cursor is already on its first row, so a caller looping with moveToNext
			// skips that row unless it reads it first; the caller also owns closing the cursor.
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public VMSCamItem getInfo(int _id)
	{
		String[] columns = new String[] { CamDatabaseHelper._ID,
				CamDatabaseHelper.VMS_TITLE, 
				CamDatabaseHelper.VMS_ADDRESS,
				CamDatabaseHelper.VMS_PORT,
				CamDatabaseHelper.VMS_USER_ID,
				CamDatabaseHelper.VMS_USER_PW,
				CamDatabaseHelper.VMS_CHANNEL_ALIAS,
				CamDatabaseHelper.VMS_CAM_AUDIO_INCLUDED,
				CamDatabaseHelper.VMS_CAM_FACING_BACK,
				CamDatabaseHelper.VMS_CAM_FRONT_ID, 
				CamDatabaseHelper.VMS_CAM_FRONT_WIDTH,
				CamDatabaseHelper.VMS_CAM_FRONT_HEIGHT,
				CamDatabaseHelper.VMS_CAM_FRONT_BITRATE,
				CamDatabaseHelper.VMS_CAM_BACK_ID, 
				CamDatabaseHelper.VMS_CAM_BACK_WIDTH,
				CamDatabaseHelper.VMS_CAM_BACK_HEIGHT,
				CamDatabaseHelper.VMS_CAM_BACK_BITRATE
		};
		// Matches at most one row, since _id is the primary key.
		String selection = CamDatabaseHelper._ID+"="+_id;
		Cursor cursor = mDatabase.query(CamDatabaseHelper.TABLE_NAME, columns, selection, null, null, null, 
				null);
		if (cursor != null) {
			cursor.moveToFirst();
		}else{
			return null;
		}

		VMSCamItem result = new VMSCamItem();
		result._id = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper._ID));
		result.title = cursor.getString(cursor.getColumnIndex(CamDatabaseHelper.VMS_TITLE));
		result.address = cursor.getString(cursor.getColumnIndex(CamDatabaseHelper.VMS_ADDRESS));
		result.port = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_PORT));
		result.userID = cursor.getString(cursor.getColumnIndex(CamDatabaseHelper.VMS_USER_ID));
		result.userPW = cursor.getString(cursor.getColumnIndex(CamDatabaseHelper.VMS_USER_PW));
		result.vmsChannelAlias = cursor.getString(cursor.getColumnIndex(CamDatabaseHelper.VMS_CHANNEL_ALIAS));
		// Any stored value other than 1 reads as false.
		result.vmsCamAudioIncluded = (cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_AUDIO_INCLUDED)) == 1);
		result.vmsCamFacingBack = (cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_FACING_BACK)) == 1);
		
		result.camFrontId = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_FRONT_ID));
		result.camFrontWidth = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_FRONT_WIDTH));
		result.camFrontHeight = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_FRONT_HEIGHT));
		result.camFrontBitrate = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_FRONT_BITRATE));
		
		result.camBackId = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_BACK_ID));
		result.camBackWidth = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_BACK_WIDTH));
		result.camBackHeight = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_BACK_HEIGHT));
		result.camBackBitrate = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper.VMS_CAM_BACK_BITRATE));
		
		// Every value is copied into result before the cursor is closed, so the item outlives it.
		cursor.close();
		return result;
	}
	
	/**
	 * Swap the contents of the rows at the given positions (row offsets), keeping their _id values
	 */
	public void swap(long position1, long position2)
	{
		// Both reads and both writes share one transaction, so either both rows change or, on an
		// SQLiteException, neither does.
		mDatabase.beginTransaction();
		try {
			ContentValues value1 = new ContentValues();
			ContentValues value2 = new ContentValues();
			int _id1 = -1;
			int _id2 = -1;
			// The limit "n,1" returns the single row at offset n. For example, position1 = 2 reads the
			// third row in query order, not _id 2.
			Cursor cursor = mDatabase.query(CamDatabaseHelper.TABLE_NAME, null, null, null, null, null, null, position1+",1");
			if(cursor != null)
			{
				cursor.moveToFirst();
				_id1 = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper._ID));
				// Null columns selected every column, so value1 also carries the option columns,
				// which therefore move with the row.
				DatabaseUtils.cursorRowToContentValues(cursor, value1);
				// Removing _id keeps each row's key in place, so only the contents travel between
				// the two _id values.
				value1.remove(CamDatabaseHelper._ID);
				cursor.close();
			}
			
			// Same read for the second offset; equal positions read one row twice and the two
			// updates write it back unchanged.
			cursor = mDatabase.query(CamDatabaseHelper.TABLE_NAME, null, null, null, null, null, null, position2+",1");
			if(cursor != null)
			{
				cursor.moveToFirst();
				_id2 = cursor.getInt(cursor.getColumnIndex(CamDatabaseHelper._ID));
				DatabaseUtils.cursorRowToContentValues(cursor, value2);
				value2.remove(CamDatabaseHelper._ID);
				cursor.close();
			}
			// Both rows must have been read; otherwise neither is written and the transaction
			// still commits with no change.
			if(_id1 > -1 && _id2 > -1)
			{
				// Worked case: rows in query order with _id 5, 7, 9 and swap(0, 2) give _id1 = 5
				// and _id2 = 9; _id 5 then takes row 9's contents and _id 9 takes row 5's, so the
				// keys stay 5, 7, 9 while the contents order becomes 9's, 7's, 5's.
				mDatabase.update(CamDatabaseHelper.TABLE_NAME, value2, CamDatabaseHelper._ID + " = " + _id1, null);
				mDatabase.update(CamDatabaseHelper.TABLE_NAME, value1, CamDatabaseHelper._ID + " = " + _id2, null);
				
			}
			
			mDatabase.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.d("DataManager", e.toString());
		} finally {
			mDatabase.endTransaction();
		}
	}
}
