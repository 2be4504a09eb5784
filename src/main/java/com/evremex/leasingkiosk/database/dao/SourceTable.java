package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Source;

import java.util.ArrayList;

/**
 * Data access for the "source" table. Each row has its own autoincrement id, and a property can
 * have any number of sources. open() must run before any other instance method.
 */
public class SourceTable
{
	// --------------------------------------------------------
	// Private Members
	// --------------------------------------------------------
	private SQLiteDatabase mDatabase;
	private final LeasingKioskSQLiteHelper mDatabaseHelper;

	// --------------------------------------------------------
	// Data Table Columns
	// --------------------------------------------------------
	public static final String TABLE_NAME = "source";
	private static final String COLUMN_SOURCE_DB_ID = "sourceDbId";	
	private static final String COLUMN_SOURCE_DESCRIPTION = "description";
	private static final String COLUMN_SOURCE_PROPERTY_TABLE_KEY = "propertyTableKey";

	/**
	 * Called to do initial creation of the table.
	 * 
	 * @param database
	 *            - SQLiteDatabase instance to create the table in.
	 */
	public static void onCreate(SQLiteDatabase database) {
		// Unlike rentableItemType there is no on-delete cascade here. With foreign keys enforced,
		// a property that still has sources cannot be deleted until deleteSourcesWithPropertyCode
		// removes them.
		database.execSQL("create table if not exists " + TABLE_NAME + " (" +
				COLUMN_SOURCE_DB_ID + " integer primary key autoincrement, " +
				COLUMN_SOURCE_DESCRIPTION + " text, " +
				COLUMN_SOURCE_PROPERTY_TABLE_KEY + " text not null, " +
				" foreign key ( " + COLUMN_SOURCE_PROPERTY_TABLE_KEY + ")" + 
				" references " + PropertyTable.TABLE_NAME + "(" + PropertyTable.COLUMN_PROPERTY_CODE + ")" +
				") ");
	}
	
	/**
	 * Called when the database must be upgraded.
	 * 
	 * @param database - the database being upgraded.
	 * @param oldVersion - the version the database is being upgraded from.
	 * @param newVersion - the version the database is being upgraded to.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Constructor
	 * @param context - the Context within the table is being accessed.
	 */
	public SourceTable(Context context) {
		mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
	}
	
	/**
	 * Open the database for reading and writing.
	 * @throws android.database.SQLException
	 */
	public void open() throws SQLException {
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Close the database.
	 */
	public void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * Add a Source object into the database.
	 * 
	 * @param value - Source object to add to the database.
	 * @return the same object with the Source dbId added, or null if it failed to insert
	 */
	public Source addSource(Source value) {
		ContentValues values = new ContentValues();
		
		// The id column is left out so the database assigns it.
		values.put(COLUMN_SOURCE_DESCRIPTION, value.getDescription());
		values.put(COLUMN_SOURCE_PROPERTY_TABLE_KEY, value.getPropertyTableKey());
		// insert returns the new rowid, or -1 on failure. Autoincrement ids start at 1, so
		// anything at or below 0 is a failure. In that case the passed object still has its id set
		// to that value, and the method returns null.
		value.setId(mDatabase.insert(TABLE_NAME, null, values));
		if (value.getId() <= 0) {
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Deletes the Sources with a particular Property code (foreign key) 
	 * @param propertyTableKey - The Property code string
	 * @return - The number of rows affected, 0 if none
	 */
	public int deleteSourcesWithPropertyCode(String propertyTableKey) {
		String whereClause =
				COLUMN_SOURCE_PROPERTY_TABLE_KEY + " = ?";
		return mDatabase.delete(TABLE_NAME, whereClause, new String[] { String.valueOf(propertyTableKey) });
	}
	
	/**
	 * Update an existing entry using value.getId() to ID column; the description and Property code are written
	 * 
	 * @param value - Source object to update
	 * @return - The number of rows affected, 0 if none
	 */
	public int updateSource(Source value) {
		// The numeric id goes straight into the where clause, with no bind argument. An id not in
		// the table updates nothing and returns 0.
		String whereClause = COLUMN_SOURCE_DB_ID + "=" + value.getId();
		ContentValues values = new ContentValues();

		values.put(COLUMN_SOURCE_DESCRIPTION, value.getDescription());
		values.put(COLUMN_SOURCE_PROPERTY_TABLE_KEY, value.getPropertyTableKey());
		
		return mDatabase.update(TABLE_NAME, values, whereClause, null);
	}
	
	/**
	 * Get all of the Source entries for a particular Property code (foreign key) 
	 * @param propertyTableKey - The Property code string (for a particular record)
	 * @return The Sources with that particular Property code
	 */
	public ArrayList<Source> getSourcesWithPropertyCode(String propertyTableKey) {
	
		Cursor cursor = null;
		ArrayList <Source> sourcesList = new ArrayList<Source>();
		
		try {		
			// read all of the Source entries from the database
			String whereClause = 
					COLUMN_SOURCE_PROPERTY_TABLE_KEY + " = ?";
	        // A null key is bound as the text "null" and matches no row.
	        cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[] { String.valueOf(propertyTableKey) }, null, null, null);
	        if (null == cursor) {
	            throw new SQLiteAbortException();
	        }

	        while (cursor.moveToNext()) {
	            Source sourceObj = new Source();
	            
	            // Read as a long to match the rowid that addSource stored.
	            sourceObj.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_DB_ID)));
	            sourceObj.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_DESCRIPTION)));
	            sourceObj.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_PROPERTY_TABLE_KEY)));
	            sourcesList.add(sourceObj);
	        }
										
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		
		return sourcesList;
	}
}
