/*
 * Maps UnitPricing records to rows of the unitPricing SQLite table and back, each row tied to a
 * unit code that the table declares as a foreign key into the unit table with on delete cascade.
 * An instance builds its own helper, and open() must run before any insert, update, delete or
 * query, because all of them use the database handle that open() assigns. Calendar dates are
 * written as integers through Formatter and rebuilt into Calendars on read. The two readers catch
 * and print any failure, returning what they collected (a list, possibly empty) or null, while the
 * write methods let exceptions reach the caller.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;

/*******************************************************************************
			UNIT PRICING TABLE
********************************************************************************

         creates accessor methods for accessing and updating the 'unitPricing' table.
			Below is a table structure...

--------------------------------------------------------------------------
|	column name		|		data type	|	optional parameters 							 |
--------------------------------------------------------------------------
| unitPricingDbId	(integer) 	(auto generated unique Id) |	primary key
| endDate				(integer) 	(unix time)			 |
| leaseTerm			(integer)				 |
| rent					(real)				 |
| startDate			(integer)	(unix time)			 |
| unitTableKey		(text)	(fk linked to unit table's code column so that we can associate pricing with particular unit)   |	foreign key
--------------------------------------------------------------------------

*********************************************************************************************/

public class UnitPricingTable {

	/**
	 * Assigned only by open(); every insert, update, delete and query below goes through this
	 * handle, so open() must come first on each instance.
	 */
	private SQLiteDatabase mDatabase; // To gain access to database
	/**
	 * Created once per instance in the constructor; close() closes the database through it.
	 */
	private final LeasingKioskSQLiteHelper mDatabaseHelper; // To access helper functions

	/*****************************************************************************************
										Unit Pricing Table Columns and table name
	******************************************************************************************/

	public static final String TABLE_NAME = "unitPricing";
	/**
	 * Auto-increment key: addUnitPricing copies the generated value back into the record, and
	 * updateUnitPricing matches rows on it.
	 */
	private static final String COLUMN_UNIT_PRICING_DB_ID = "unitPricingDbId";
	private static final String COLUMN_UNIT_PRICING_END_DATE = "endDate";
	private static final String COLUMN_UNIT_PRICING_LEASE_TERM = "leaseTerm";
	private static final String COLUMN_UNIT_PRICING_RENT = "rent";
	private static final String COLUMN_UNIT_PRICING_START_DATE = "startDate";
	/**
	 * Holds the unit's code; the create statement ties it to UnitTable.COLUMN_UNIT_CODE with on
	 * delete cascade, and readers filter on it.
	 */
	private static final String COLUMN_UNIT_PRICING_UNIT_TABLE_KEY = "unitTableKey";

	/*****************************************************************************************
										Create Statement for UnitPricing Table
	******************************************************************************************/

	private static final String CREATE_UNIT_PRICING_TABLE = "create table if not exists "
			+ TABLE_NAME + " ("
			+ COLUMN_UNIT_PRICING_DB_ID 			+ " integer primary key autoincrement, "
			+ COLUMN_UNIT_PRICING_END_DATE 		+ " integer, "
			+ COLUMN_UNIT_PRICING_LEASE_TERM 	+ " integer, "
			+ COLUMN_UNIT_PRICING_RENT 			+ " real, "
			+ COLUMN_UNIT_PRICING_START_DATE 	+ " integer, "
			+ COLUMN_UNIT_PRICING_UNIT_TABLE_KEY 	+ " text not null, "
			+ " foreign key (" + COLUMN_UNIT_PRICING_UNIT_TABLE_KEY + ") references "
			+ UnitTable.TABLE_NAME 		+ "("
			+ UnitTable.COLUMN_UNIT_CODE + ") " + "on delete cascade "
			+ ") ";

	/**
	 * The "if not exists" clause makes this a no-op when the table is already there, so it can run
	 * against an existing database.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_UNIT_PRICING_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}


	/* ****************************************************************************************************
								Constructor
********************************************************************************************************/
	public UnitPricingTable(Context context) {
		// Only builds the helper; no database is opened until open() is called.
		mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
	}

	/*****************************************************************************************************
								Method to open the DB for writing
******************************************************************************************************/

	public void open() throws SQLException {
		// getWritableDatabase opens, and if needed creates, the database; it throws SQLException
		// when the database cannot be opened for writing.
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

   /*****************************************************************************************************
                        Method to close the DB
    ******************************************************************************************************/

	public void close() {
		// Closes the database the helper opened. mDatabase still refers to it afterwards, so
		// open() must be called again before this instance is reused.
		mDatabaseHelper.close();
	}

	/****************************************************************************************
									Create/Insert Unit Pricing
*****************************************************************************************/

	public UnitPricing addUnitPricing (UnitPricing unitPricingRecord) {

		// The id column is left out so SQLite assigns the next autoincrement key on insert.
		ContentValues values = new ContentValues();

		// Both dates go through Formatter into the integer columns; getUnitPricing compares these
		// stored numbers as seconds since 1970.
		values.put(COLUMN_UNIT_PRICING_END_DATE, Formatter.fromCalendarToUnixTime(unitPricingRecord.getEndDate()) );
		values.put(COLUMN_UNIT_PRICING_LEASE_TERM, unitPricingRecord.getLeaseTerm() );
		values.put(COLUMN_UNIT_PRICING_RENT, unitPricingRecord.getRent() );
		values.put(COLUMN_UNIT_PRICING_START_DATE, Formatter.fromCalendarToUnixTime(unitPricingRecord.getStartDate()) );
		values.put(COLUMN_UNIT_PRICING_UNIT_TABLE_KEY, unitPricingRecord.getUnitTableKey() );

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The record is
		// given that value either way, so on failure its id becomes -1. For example, a returned 7
		// yields the record with id 7, while -1 fails the check below and the method returns null.
		long rowId = mDatabase.insert(TABLE_NAME, null, values);
		unitPricingRecord.setId( rowId );
		return (unitPricingRecord.getId() <= 0) ? null : unitPricingRecord;
	}

	/****************************************************************************************
	delete all unit pricings related to a given unit
*****************************************************************************************/

	public int deleteUnitPricingsWithUnit (String unitTableKey) {
		// The key is passed as a bound argument. String.valueOf turns a null key into the text
		// "null", which matches only rows stored with that literal text.
		String whereClause = COLUMN_UNIT_PRICING_UNIT_TABLE_KEY + " = ?";
		// Returns the number of rows deleted, 0 when the unit has no pricing.
		return mDatabase.delete(TABLE_NAME, whereClause, new String[]{ String.valueOf(unitTableKey) });
	}

	/****************************************************************************************
			Update an existing unit pricing by its id
    *****************************************************************************************/

	public int updateUnitPricing (UnitPricing unitPricingRecord) {

		// The id is appended as a number rather than bound. An id that insert never assigned, such
		// as -1, matches no row, so the update changes nothing and returns 0.
		String whereClause = COLUMN_UNIT_PRICING_DB_ID + "="
				+ unitPricingRecord.getId();

		ContentValues values = new ContentValues();

		// Every column is rewritten from the record, including the unit key, so the stored row
		// ends up matching the record in full.
		values.put(COLUMN_UNIT_PRICING_END_DATE, Formatter.fromCalendarToUnixTime(unitPricingRecord.getEndDate()) );
		values.put(COLUMN_UNIT_PRICING_LEASE_TERM, unitPricingRecord.getLeaseTerm() );
		values.put(COLUMN_UNIT_PRICING_RENT, unitPricingRecord.getRent() );
		values.put(COLUMN_UNIT_PRICING_START_DATE, Formatter.fromCalendarToUnixTime(unitPricingRecord.getStartDate()) );
		values.put(COLUMN_UNIT_PRICING_UNIT_TABLE_KEY, unitPricingRecord.getUnitTableKey() );

		// Returns how many rows changed: 1 when the id exists, 0 otherwise.
		return mDatabase.update(TABLE_NAME, values, whereClause, null);
	}

	/*****************************************************************************************
	get pricing related to a given unit using the unitCode
******************************************************************************************/

	public ArrayList<UnitPricing> getUnitPricingsWithUnit(String unitTableKey) {
		// Created before the query so that callers receive a list, empty if nothing matched or the
		// query failed, and never null.
		ArrayList<UnitPricing> pricings = new ArrayList<UnitPricing>();

		Cursor pricingCursor = null;
		try {
			String whereClause = COLUMN_UNIT_PRICING_UNIT_TABLE_KEY + " = ?";
			pricingCursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{ String.valueOf(unitTableKey) }, null, null, null);
			if (pricingCursor == null) {
				// Turns a missing cursor into an exception so that the catch below handles it like
				// any other query failure.
				throw new SQLiteAbortException();
			}

			// The cursor starts before the first row, so moveToNext visits every matching row in
			// turn, and the loop body never runs on an empty result.
			while (pricingCursor.moveToNext()) {

				UnitPricing unitPricingRecord = new UnitPricing();

				// Set unitPricing values

				unitPricingRecord.setId( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_DB_ID) ) );
				unitPricingRecord.setEndDate	(Formatter.fromUnixTimeToCalendar( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_END_DATE) ) ));
				unitPricingRecord.setLeaseTerm( pricingCursor.getInt( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_LEASE_TERM) ) );
				unitPricingRecord.setRent			( pricingCursor.getDouble(pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_RENT)) );
				unitPricingRecord.setStartDate	(Formatter.fromUnixTimeToCalendar( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_START_DATE) ) ));
				unitPricingRecord.setUnitTableKey( pricingCursor.getString( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_UNIT_TABLE_KEY) ) );

				// Add to the array Pricing objects list

				pricings.add(unitPricingRecord);
			}
		} catch (Exception e) {
			// Failures are printed and swallowed. Records read before the failure stay in the list
			// and are returned.
			e.printStackTrace();
		} finally {
			// Runs on every path, including the exception path, so the cursor is always released.
			if (pricingCursor != null) {
				pricingCursor.close();
			}
		}
		return pricings;
	}


	/*****************************************************************************************
	* Obtain unitPricing, fetches for the last unit pricing that matches the lease term and move-in date
******************************************************************************************/

	public UnitPricing getUnitPricing (String unitTableKey, int leaseTerm, Calendar moveInDate) {
		// Stays null when no pricing covers the move-in date or the query fails.
		UnitPricing unitPricingRecord = null;

		Cursor pricingCursor = null;
		try {
			// The unit key is bound, while the lease term and move-in seconds are appended as
			// numbers. datetime(x, 'unixepoch') reads each value as seconds since 1970, and both
			// ends of the range are inclusive. For example, a row with startDate 0 and endDate
			// 86400 matches a move-in of 86400 but not one of 86401.
			String whereClause =
					COLUMN_UNIT_PRICING_UNIT_TABLE_KEY + " = ?" +
							" and leaseTerm = " + leaseTerm +
							" and datetime(startDate, 'unixepoch') <= datetime(" + Formatter.fromCalendarToUnixTime(moveInDate) + ", 'unixepoch') " +
							" and datetime(endDate, 'unixepoch') >= datetime(" + Formatter.fromCalendarToUnixTime(moveInDate) + ", 'unixepoch') ";

			pricingCursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{ String.valueOf(unitTableKey) }, null, null, null);
			if (pricingCursor == null) {
				// Sends a missing cursor to the catch block, so the method returns null.
				throw new SQLiteAbortException();
			}

			// When several pricing ranges cover the move-in date, only the row that comes last in
			// the query's result order is kept. An empty result leaves the record null.
			if (pricingCursor.moveToLast()) {

				unitPricingRecord = new UnitPricing();
				// Set unit pricing values

				unitPricingRecord.setId( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_DB_ID) ) );
				unitPricingRecord.setEndDate	(Formatter.fromUnixTimeToCalendar( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_END_DATE) ) ));
				unitPricingRecord.setLeaseTerm( pricingCursor.getInt( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_LEASE_TERM) ) );
				unitPricingRecord.setRent			( pricingCursor.getDouble(pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_RENT)) );
				unitPricingRecord.setStartDate	(Formatter.fromUnixTimeToCalendar( pricingCursor.getLong( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_START_DATE) ) ));
				unitPricingRecord.setUnitTableKey( pricingCursor.getString( pricingCursor.getColumnIndexOrThrow(COLUMN_UNIT_PRICING_UNIT_TABLE_KEY) ) );
			}
		} catch (Exception e) {
			// Failures are printed and swallowed. If one happens after the record was created, the
			// partly filled record is still returned.
			e.printStackTrace();
		} finally {
			if (pricingCursor != null) {
				pricingCursor.close();
			}
		}
		// Returns null when no row matched.
		return unitPricingRecord;
	}
}
