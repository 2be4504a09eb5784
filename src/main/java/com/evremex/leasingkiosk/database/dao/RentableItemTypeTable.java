package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;

import java.util.ArrayList;

/**
 * Data access for the "rentableItemType" table. Each row belongs to one property through
 * propertyTableKey, which holds a property code. open() must run before any other instance method.
 */
public class RentableItemTypeTable
{
	// --------------------------------------------------------
	// Private Members
	// --------------------------------------------------------
	private SQLiteDatabase mDatabase;
	private final LeasingKioskSQLiteHelper mDatabaseHelper;

	// --------------------------------------------------------
	// Data Table Columns
	// --------------------------------------------------------
	public static final String TABLE_NAME = "rentableItemType";
	static final String COLUMN_RENTABLE_ITEM_TYPE_CODE = "code";
	private static final String COLUMN_RENTABLE_ITEM_TYPE_DESCRIPTION = "description";
	private static final String COLUMN_RENTABLE_ITEM_TYPE_RENT = "rent";
	private static final String COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY = "propertyTableKey";
	
	/**
	 * Called to do initial creation of the table.
	 * 
	 * @param database
	 *            - SQLiteDatabase instance to create the table in.
	 */
	public static void onCreate(SQLiteDatabase database) {
		// "if not exists" makes a repeat call do nothing. propertyTableKey is not null, so every
		// item type needs a property code. SQLite runs the on-delete cascade only when foreign key
		// enforcement is on for the connection.
		database.execSQL("create table if not exists " + TABLE_NAME + " (" +
				COLUMN_RENTABLE_ITEM_TYPE_CODE + " text primary key, " +
				COLUMN_RENTABLE_ITEM_TYPE_DESCRIPTION + " text, " +
				COLUMN_RENTABLE_ITEM_TYPE_RENT + " real, " +
				COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY + " text not null, " +
				" foreign key (" + COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY + ")" + 
				" references " + PropertyTable.TABLE_NAME + "(" + PropertyTable.COLUMN_PROPERTY_CODE + ") on delete cascade " +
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
	public RentableItemTypeTable(Context context) {
		// No Context is kept, because this table opens no other tables.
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
	 * Deletes the RentableItemTypes with a given Property Code (foreign key relationship)
	 * @param propertyTableKey - The Property Code string
	 * @return - The number of rows affected, 0 if none
	 */
	public int deleteRentableItemTypesWithProperty(String propertyTableKey) {
		String whereClause = 
				COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY + " = ?";
		// Removes every item type for that property code. A null key becomes the text "null" and
		// matches nothing.
		return mDatabase.delete(TABLE_NAME, whereClause, new String[] { String.valueOf(propertyTableKey) });
	}
	
	/**
	 * Updates (replaces) a RentableItemType in the database. Low level details are transparent.
	 * @param rentableItemTypeObj - the object to update
	 * @return true if the RentableItemType was replaced, else false
	 */
	public boolean updateRentableItemType(RentableItemType rentableItemTypeObj) {		
		ContentValues values = new ContentValues();
		
		// Code is the primary key. The replace below overwrites any row with the same code, even
		// one under a different property.
		values.put(COLUMN_RENTABLE_ITEM_TYPE_CODE, rentableItemTypeObj.getCode());
		values.put(COLUMN_RENTABLE_ITEM_TYPE_DESCRIPTION, rentableItemTypeObj.getDescription());
		values.put(COLUMN_RENTABLE_ITEM_TYPE_RENT, rentableItemTypeObj.getRent());
		values.put(COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY, rentableItemTypeObj.getPropertyTableKey());
		
		// replace returns -1 on failure, for example when the property key is null and breaks the
		// not-null rule.
		return mDatabase.replace(TABLE_NAME, null, values) >= 0;
	}
	
	/**
	 * Get the RentableItemType using the code key 
	 * @param code - the String primary key value for this table
	 * @return a valid RentableItemType object with results from table or null if none exist
	 */
	public RentableItemType getRentableItemTypeWithCode(String code) {

		Cursor cursor = null;
		RentableItemType rentableItemTypeObj = null;
		try {
			
			// read one RentableItemType entry from the database
			String whereClause = COLUMN_RENTABLE_ITEM_TYPE_CODE + " = ?";
            // A null code is bound as the text "null" and matches no row.
            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[] { String.valueOf(code) }, null, null, null);
            if (null == cursor) {
                throw new SQLiteAbortException();
            }
            // Code is the primary key, so at most one row comes back. With no row the method
            // returns null.
            if (cursor.moveToFirst()) {      
                rentableItemTypeObj = new RentableItemType();
                
                rentableItemTypeObj.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_CODE)));
                rentableItemTypeObj.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_DESCRIPTION)));
                rentableItemTypeObj.setRent(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_RENT)));
                rentableItemTypeObj.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY)));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		
		return rentableItemTypeObj;
	}
	
	/**
	 * Get all of the RentableItemType entries for a given Property Code (foreign key relationship)
	 * @param propertyTableKey - the Property Code string
	 * @return - A list of matching RentableItemTypes, list will be empty if no result
	 */
	public ArrayList<RentableItemType> getRentableItemTypesWithProperty(String propertyTableKey) {

		Cursor cursor = null;
		ArrayList <RentableItemType> rentableItemTypeList = new ArrayList<RentableItemType>();
		
		try {		
			// read all of the RentableItemType entries from the database
			String whereClause = 
					COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY + " = ?";
			// Rows come back in no guaranteed order, because no order-by is given.
			cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[] { String.valueOf(propertyTableKey) }, null, null, null); 
            if (null == cursor) {
                throw new SQLiteAbortException();
            }
            while(cursor.moveToNext()) {
                RentableItemType rentableItemTypeObj = new RentableItemType();
                
                rentableItemTypeObj.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_CODE)));
                rentableItemTypeObj.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_DESCRIPTION)));
                rentableItemTypeObj.setRent(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_RENT)));
                rentableItemTypeObj.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTABLE_ITEM_TYPE_PROPERTY_TABLE_KEY)));

                rentableItemTypeList.add(rentableItemTypeObj);
            }
            			
		} catch (Exception e) {
			// After any exception the returned list holds only the rows read before it.
			e.printStackTrace();
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		
		return rentableItemTypeList;
	}
	
}
