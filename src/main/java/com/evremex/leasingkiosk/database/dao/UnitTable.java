/*
 * Stores Unit records in the unit SQLite table, keyed by unit code and linked by foreign keys to
 * the property and unitType tables, then rebuilds them on read. Each unit's images are kept
 * through ImageTable: updateUnit replaces them before writing the unit row, and both readers
 * attach the images found under the unit's code. The amenity list is stored as text produced by
 * Common.serialize and turned back into a list with Common.deserialize. open() must run before any
 * method that touches the table, since they all use the handle it assigns; the readers print
 * failures and return null or the units gathered so far.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;

import java.util.ArrayList;

/*******************************************************************************
			UNIT TABLE
********************************************************************************

          creates accessor methods for accessing and updating the 'unit' table.
          Below is a table structure...

------------------------------------------------------------------------------------
|	column name		|					data type				|	optional parameters 							 |
------------------------------------------------------------------------------------
|	bathrooms			|	integer											|																			     |
|	bedrooms			|	real												|																			     |
|	code					|	text												| primary key        				                   |
|	deposit				|	real												|																			     |
|	effectiveRentMax|	real												|																			     |
|	effectiveRentMin|	real												| 																		         |
|	isWaitlist		|	integer											|															   	 		 |
|	leasedStatus	|	text												|															   	 		 |
|	madeReadyDate	|	integer											|															   	 		 |
|	marketRent		|	real												|															   	 		 |
|	occupancyStatus|	text												|															   	 		 |
|	squareFeetMax	|	integer											|															   	 		 |
|	squareFeetMin	|	integer											|															   	 		 |
|	vacancyClass		|	text												|															   	 		 |
|	vacateDate		|	integer											|															   	 		 |
|	amenities		|	text (serialized list of amenities)		|   |
|	sitemapOriginX	|	integer											|															   	 		 |
|	sitemapOriginY	|	integer											|															   	 		 |
|	propertyTableKey	|	text													  | foreign key (linked to property code)							   |
|	unitTypeTableKey		|	text													| foreign key (linked to unitType code) 							   |
------------------------------------------------------------------------------------

**********************************************************************************/

public class UnitTable {

	/**
	 * Assigned only by open(); every method that reads or writes the unit table needs open() to
	 * have run first.
	 */
	private SQLiteDatabase mDatabase; // To gain access to database
	/**
	 * Kept so that updateUnit and the readers can build their own ImageTable instances.
	 */
	private final Context mContext; // To access application context
	/**
	 * Created in the constructor; close() closes the database through it.
	 */
	private final LeasingKioskSQLiteHelper mDatabaseHelper; // To access helper functions

/*****************************************************************************************
										Unit Table Columns and table name
******************************************************************************************/

	public static final String TABLE_NAME = "unit";
	private static final String COLUMN_UNIT_BATHROOMS = "bathrooms";
	private static final String COLUMN_UNIT_BEDROOMS = "bedrooms";
	/**
	 * Left package-visible so that UnitPricingTable's foreign key can name this column. As the
	 * primary key, it is also the value replace() uses in updateUnit to find an existing row.
	 */
	static final String COLUMN_UNIT_CODE = "code";              				  // key
	private static final String COLUMN_UNIT_DEPOSIT = "deposit";
	private static final String COLUMN_UNIT_EFFECTIVE_RENT_MAX = "effectiveRentMax";
	private static final String COLUMN_UNIT_EFFECTIVE_RENT_MIN = "effectiveRentMin";
	/**
	 * Stored as an integer; the readers treat exactly 1 as true and anything else as false.
	 */
	private static final String COLUMN_UNIT_IS_WAITLIST = "isWaitlist";
	private static final String COLUMN_UNIT_LEASED_STATUS = "leasedStatus";
	private static final String COLUMN_UNIT_MADE_READY_DATE = "madeReadyDate";
	private static final String COLUMN_UNIT_MARKET_RENT = "marketRent";
	private static final String COLUMN_UNIT_OCCUPANCY_STATUS = "occupancyStatus";
	private static final String COLUMN_UNIT_SQUARE_FEET_MAX = "squareFeetMax";
	private static final String COLUMN_UNIT_SQUARE_FEET_MIN = "squareFeetMin";
	private static final String COLUMN_UNIT_VACANCY_CLASS = "vacancyClass";
	private static final String COLUMN_UNIT_VACATE_DATE = "vacateDate";
	/**
	 * Stores the serialized amenity list as text; see updateUnit and the readers for the matching
	 * conversion.
	 */
	private static final String COLUMN_UNIT_AMENITIES = "amenities";      	// ArrayList<Amenity>
	private static final String COLUMN_UNIT_SITEMAP_ORIGIN_X = "sitemapOriginX";
	private static final String COLUMN_UNIT_SITEMAP_ORIGIN_Y = "sitemapOriginY";
	/**
	 * Must be non-null; the create statement links it to the property table's code with on delete
	 * cascade.
	 */
	private static final String COLUMN_UNIT_PROPERTY_TABLE_KEY = "propertyTableKey";  // key
	/**
	 * Must be non-null; the create statement links it to the unitType table's code.
	 */
	private static final String COLUMN_UNIT_UNIT_TYPE_TABLE_KEY = "unitTypeTableKey"; // key

/******************************************************************************************************
											 Create Statement for Unit Table
********************************************************************************************************/
	private static final String CREATE_UNIT_TABLE = "create table if not exists "
			+ TABLE_NAME + " ("
			+ COLUMN_UNIT_BATHROOMS 		+ " integer, "
			+ COLUMN_UNIT_BEDROOMS 			+ " real, "
			+ COLUMN_UNIT_CODE 				+ " text primary key, "
			+ COLUMN_UNIT_DEPOSIT 			+ " real, "
			+ COLUMN_UNIT_EFFECTIVE_RENT_MAX + " real, "
			+ COLUMN_UNIT_EFFECTIVE_RENT_MIN + " real, "
			+ COLUMN_UNIT_IS_WAITLIST 		+ " integer, "
			+ COLUMN_UNIT_LEASED_STATUS 	+ " text, "
			+ COLUMN_UNIT_MADE_READY_DATE 	+ " integer, "
			+ COLUMN_UNIT_MARKET_RENT 		+ " real, "
			+ COLUMN_UNIT_OCCUPANCY_STATUS 	+ " text, "
			+ COLUMN_UNIT_SQUARE_FEET_MAX 	+ " integer, "
			+ COLUMN_UNIT_SQUARE_FEET_MIN 	+ " integer, "
			+ COLUMN_UNIT_VACANCY_CLASS 	+ " text, "
			+ COLUMN_UNIT_VACATE_DATE 		+ " integer, "
			+ COLUMN_UNIT_AMENITIES 			+ " text, " //with serialization
			+ COLUMN_UNIT_SITEMAP_ORIGIN_X 	+ " integer, "
			+ COLUMN_UNIT_SITEMAP_ORIGIN_Y 	+ " integer, "
			+ COLUMN_UNIT_PROPERTY_TABLE_KEY 	+ " text not null, "
			+ COLUMN_UNIT_UNIT_TYPE_TABLE_KEY 	+ " text not null, "

			+ " foreign key (" + COLUMN_UNIT_PROPERTY_TABLE_KEY + ") references "
			+ "property" 		+ "("
			+ "code" + ") " + "on delete cascade "
			+ " foreign key (" + COLUMN_UNIT_UNIT_TYPE_TABLE_KEY + ") references "
			+ "unitType" 		+ "("
			+ "code" + ") "
			+ ") ";


	/**
	 * Because of "if not exists", running this against an existing table changes nothing.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_UNIT_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}


/*****************************************************************************************************
								Constructor
******************************************************************************************************/
	public UnitTable(Context context) {
		// The context is kept for the ImageTable instances that this class creates later.
		mContext = context;
		// Only builds the helper; the database is not opened here.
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
		// Closes the helper's database. mDatabase still refers to it afterwards, so open() must be
		// called again before this instance is reused.
		mDatabaseHelper.close();
	}

/*****************************************************************************************
									Delete all units related to the given property
*****************************************************************************************/

	public int deleteUnitWithProperty(String propertyTableKey){
		// The key is bound. String.valueOf turns a null key into the text "null", and the method
		// returns the number of unit rows removed.
		String whereClause = COLUMN_UNIT_PROPERTY_TABLE_KEY + " = ?";
		return mDatabase.delete(TABLE_NAME, whereClause, new String[]{ String.valueOf(propertyTableKey) });
	}


	/*****************************************************************************************
										Create or Insert OR Update Unit
	******************************************************************************************/

	public boolean updateUnit(Unit unitRecord) {


			// Every column is filled, including the code, because replace() needs the primary key
			// to find and overwrite an existing row.
			ContentValues values = new ContentValues();
			values.put(COLUMN_UNIT_BATHROOMS, unitRecord.getBathrooms());
			values.put(COLUMN_UNIT_BEDROOMS, unitRecord.getBedrooms());
			values.put(COLUMN_UNIT_CODE, unitRecord.getCode());
			values.put(COLUMN_UNIT_DEPOSIT,unitRecord.getDeposit());
			values.put(COLUMN_UNIT_EFFECTIVE_RENT_MAX, unitRecord.getEffectiveRentMax());
			values.put(COLUMN_UNIT_EFFECTIVE_RENT_MIN, unitRecord.getEffectiveRentMin() );
			// ContentValues binds a Boolean as 1 or 0, which matches the readers' check for
			// exactly 1.
			values.put(COLUMN_UNIT_IS_WAITLIST, unitRecord.isWaitList() );
			values.put(COLUMN_UNIT_LEASED_STATUS,unitRecord.getLeasedStatus());
			// Dates are stored as integers produced by Formatter and turned back into Calendars by
			// the readers.
			values.put(COLUMN_UNIT_MADE_READY_DATE, Formatter.fromCalendarToUnixTime(unitRecord.getMadeReadyDate()) );
			values.put(COLUMN_UNIT_MARKET_RENT, unitRecord.getMarketRent() );
			values.put(COLUMN_UNIT_OCCUPANCY_STATUS, unitRecord.getOccupancyStatus() );
			values.put(COLUMN_UNIT_SQUARE_FEET_MAX, unitRecord.getSquareFeetMax() );
			values.put(COLUMN_UNIT_SQUARE_FEET_MIN, unitRecord.getSquareFeetMin() );
			values.put(COLUMN_UNIT_VACANCY_CLASS, unitRecord.getVacancyClass() );
			values.put(COLUMN_UNIT_VACATE_DATE, Formatter.fromCalendarToUnixTime(unitRecord.getVacateDate()) );
			// Amenities are stored as the text that Common.serialize produces. The readers cast
			// the result of Common.deserialize to ArrayList<Amenity>, so the two must stay a
			// matched pair.
			values.put(COLUMN_UNIT_AMENITIES, Common.serialize( unitRecord.getAmenities() ));
			// The sitemap origin is stored as two separate integer columns.
			values.put(COLUMN_UNIT_SITEMAP_ORIGIN_X, unitRecord.getSitemapOriginX() );
			values.put(COLUMN_UNIT_SITEMAP_ORIGIN_Y, unitRecord.getSitemapOriginY() );
			values.put(COLUMN_UNIT_PROPERTY_TABLE_KEY, unitRecord.getPropertyTableKey() );
			values.put( COLUMN_UNIT_UNIT_TYPE_TABLE_KEY, unitRecord.getUnitTypeTableKey() );

			// The image work runs before the unit row is written and is kept apart from it. Any
			// exception here is printed and skipped, and the unit row is still replaced below.
			ImageTable imageTable = new ImageTable(mContext);
			try{
				imageTable.open();
				//Delete image information linked to the current unitTable code
				imageTable.deleteImagesWithUnitCode( unitRecord.getCode() );
				// Every stored image for this code is deleted first and then each image on the
				// record is inserted. If the record's image list is null, the for-each throws
				// after the delete, so the unit is left with no stored images.
				for( Image img : unitRecord.getUnitImages() ){
					imageTable.addImage( img );
				}
				imageTable.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// replace() inserts the row, or overwrites the row that has the same code, and returns
			// the row id or -1 on error. A returned 12 gives true and -1 gives false.
			return mDatabase.replace(TABLE_NAME, null, values) >=0 ;

		}


	/*****************************************************************************************
									Obtain unit, if exists
	******************************************************************************************/

	public Unit getUnitWithCode(String code) {
		// Stays null when no unit has this code or the query fails.
		Unit unitRecord = null;

		Cursor unitCursor = null;
		try {

			String whereClause = COLUMN_UNIT_CODE + " = ?";
			// The code is bound as an argument. Because it is the primary key, at most one row can
			// come back.
			unitCursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{ String.valueOf(code) }, null, null, null);
			if (unitCursor == null) {
				// Sends a missing cursor to the catch block, so the method returns null.
				throw new SQLiteAbortException();
			}
			unitCursor.moveToFirst();

			// moveToFirst returns false on an empty result, which leaves unitRecord null.
			if (unitCursor.moveToFirst()) {

				unitRecord = new Unit();
				// Set unit values

				unitRecord.setBathrooms(unitCursor.getDouble(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_BATHROOMS)));
				unitRecord.setBedrooms(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_BEDROOMS)));
				unitRecord.setCode(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_CODE)));
				unitRecord.setDeposit(unitCursor.getDouble(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_DEPOSIT)));
				unitRecord.setEffectiveRentMax(unitCursor.getDouble(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_EFFECTIVE_RENT_MAX)));
				unitRecord.setEffectiveRentMin(unitCursor.getDouble(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_EFFECTIVE_RENT_MIN)));
				// Only a stored 1 gives true; a stored 0, or any other number, gives false.
				unitRecord.setIsWaitList(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_IS_WAITLIST)) == 1);
				unitRecord.setLeasedStatus(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_LEASED_STATUS)));
				unitRecord.setMadeReadyDate(Formatter.fromUnixTimeToCalendar(unitCursor.getLong(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_MADE_READY_DATE))));
				unitRecord.setMarketRent(unitCursor.getDouble(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_MARKET_RENT)));
				unitRecord.setOccupancyStatus(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_OCCUPANCY_STATUS)));
				unitRecord.setSquareFeetMax(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_SQUARE_FEET_MAX)));
				unitRecord.setSquareFeetMin(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_SQUARE_FEET_MIN)));
				unitRecord.setVacancyClass(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_VACANCY_CLASS)));
				unitRecord.setVacateDate(Formatter.fromUnixTimeToCalendar(unitCursor.getLong(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_VACATE_DATE))));


				// The deserialized object is cast to ArrayList<Amenity>. If the stored text holds
				// some other type, the cast throws, the outer catch swallows it, and the partly
				// filled unit is still returned.
				unitRecord.setAmenities( (ArrayList<Amenity>) Common.deserialize(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_AMENITIES))));
				unitRecord.setSitemapOriginX(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_SITEMAP_ORIGIN_X)));
				unitRecord.setSitemapOriginY(unitCursor.getInt(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_SITEMAP_ORIGIN_Y)));
				unitRecord.setPropertyTableKey(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_PROPERTY_TABLE_KEY)));
				unitRecord.setUnitTypeTableKey(unitCursor.getString(unitCursor.getColumnIndexOrThrow(COLUMN_UNIT_UNIT_TYPE_TABLE_KEY)));

				// Images are loaded through a separate ImageTable. If that fails, the error is
				// printed and the unit is returned without images set.
				ImageTable imageTable = new ImageTable(mContext);
				try{
					imageTable.open();
					//Get image links related to a given unit code
					unitRecord.setUnitImages(imageTable.getImagesWithUnitCode(unitRecord.getCode()));
					imageTable.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Failures are printed and swallowed. A unit created before the failure is returned
			// partly filled; otherwise the method returns null.
			e.printStackTrace();
		} finally {
			// Runs on every path, so the cursor is always closed.
			if (unitCursor != null) {
				unitCursor.close();         //close the cursor
			}
		}
		return unitRecord;
	}

	/*****************************************************************************************
									Get all available units related to the given property
	******************************************************************************************/

	public ArrayList<Unit> getUnitsWithProperty(String propertyTableKey) {
		// Created before the query so that the caller always receives a list, even when nothing
		// matched or the query failed.
		ArrayList<Unit> units = new ArrayList<Unit>();

		Cursor unitsCursor = null;
		try {

			String whereClause = COLUMN_UNIT_PROPERTY_TABLE_KEY + " = ?";
			// The property key is bound; the rows come back in whatever order SQLite returns them.
			unitsCursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{ String.valueOf(propertyTableKey) }, null, null, null);
			if (unitsCursor == null) {
				// Sends a missing cursor to the catch block, so the method returns an empty list.
				throw new SQLiteAbortException();
			}

			// One ImageTable is opened for the whole loop and shared by every unit, instead of
			// opening one per row.
			ImageTable imageTable = new ImageTable(mContext);
			imageTable.open();

			// Starting before the first row, moveToNext visits each unit in turn; with no units
			// the loop body never runs.
			while (unitsCursor.moveToNext()) {

				Unit unitRecord = new Unit();

				// Set unit values

				unitRecord.setBathrooms(unitsCursor.getDouble(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_BATHROOMS)));
				unitRecord.setBedrooms(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_BEDROOMS)));
				unitRecord.setCode(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_CODE)));
				unitRecord.setDeposit(unitsCursor.getDouble(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_DEPOSIT)));
				unitRecord.setEffectiveRentMax(unitsCursor.getDouble(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_EFFECTIVE_RENT_MAX)));
				unitRecord.setEffectiveRentMin(unitsCursor.getDouble(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_EFFECTIVE_RENT_MIN)));
				unitRecord.setIsWaitList(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_IS_WAITLIST)) == 1);
				unitRecord.setLeasedStatus(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_LEASED_STATUS)));
				unitRecord.setMadeReadyDate(Formatter.fromUnixTimeToCalendar(unitsCursor.getLong(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_MADE_READY_DATE))));
				unitRecord.setMarketRent(unitsCursor.getDouble(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_MARKET_RENT)));
				unitRecord.setOccupancyStatus(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_OCCUPANCY_STATUS)));
				unitRecord.setSquareFeetMax(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_SQUARE_FEET_MAX)));
				unitRecord.setSquareFeetMin(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_SQUARE_FEET_MIN)));
				unitRecord.setVacancyClass(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_VACANCY_CLASS)));
				unitRecord.setVacateDate(Formatter.fromUnixTimeToCalendar(unitsCursor.getLong(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_VACATE_DATE))));

				// The amenities go through the same deserialize-and-cast step as getUnitWithCode,
				// so a wrong stored type throws and ends the loop.
				unitRecord.setAmenities( (ArrayList<Amenity>) Common.deserialize(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_AMENITIES))));
				unitRecord.setSitemapOriginX(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_SITEMAP_ORIGIN_X)));
				unitRecord.setSitemapOriginY(unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_SITEMAP_ORIGIN_Y)));
				unitRecord.setPropertyTableKey(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_PROPERTY_TABLE_KEY)));
				unitRecord.setUnitTypeTableKey(unitsCursor.getString(unitsCursor.getColumnIndexOrThrow(COLUMN_UNIT_UNIT_TYPE_TABLE_KEY)));

				//Get image links related to a given unit code
				unitRecord.setUnitImages(imageTable.getImagesWithUnitCode(unitRecord.getCode()));
				units.add(unitRecord);
			}
			imageTable.close();
		} catch (Exception e) {
			// A failure on any row ends the loop. Units added before it stay in the list and are
			// returned.
			e.printStackTrace();
		} finally {
			// Runs on every path, so the unit cursor is always closed.
			if (unitsCursor != null) {
				unitsCursor.close();
			}
		}
		return units;
	}
}
