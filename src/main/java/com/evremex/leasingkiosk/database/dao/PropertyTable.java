package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Property;

import java.util.ArrayList;

/**
 * Data access for the "property" table, keyed by the text property code. open() must run before
 * any other instance method, because mDatabase is only assigned there. A property's images are
 * stored through ImageTable, keyed by the same code.
 */
public class PropertyTable
{
	// --------------------------------------------------------
	// Private Members
	// --------------------------------------------------------
	private SQLiteDatabase mDatabase;
	private final LeasingKioskSQLiteHelper mDatabaseHelper;
	private final Context mContext;

	// --------------------------------------------------------
	// Data Table Columns
	// --------------------------------------------------------
	public static final String TABLE_NAME = "property";
	private static final String COLUMN_PROPERTY_HMY = "hmy";
	/**
	 * Package-visible because RentableItemTypeTable and SourceTable use it in their foreign-key
	 * clauses. Renaming it changes their schema too.
	 */
	static final String COLUMN_PROPERTY_CODE = "code";
	private static final String COLUMN_PROPERTY_NAME = "name";
	private static final String COLUMN_PROPERTY_ADDR_1 = "addressLine1";
	private static final String COLUMN_PROPERTY_ADDR_2 = "addressLine2";
	private static final String COLUMN_PROPERTY_CITY = "city";
	private static final String COLUMN_PROPERTY_STATE = "state";
	private static final String COLUMN_PROPERTY_ZIP_CODE = "zipCode";
	private static final String COLUMN_PROPERTY_LEASE_TERM_MIN = "leaseTermMin";
	private static final String COLUMN_PROPERTY_LEASE_TERM_NORMAL = "leaseTermNormal";
	private static final String COLUMN_PROPERTY_DESCRIPTION = "description";
	private static final String COLUMN_PROPERTY_HOMEPAGE_URL = "homepageUrl";
	private static final String COLUMN_PROPERTY_BROCHURE_URL = "brochureUrl";
	private static final String COLUMN_PROPERTY_MAP_URL = "mapUrl";
	private static final String COLUMN_PROPERTY_SITEMAP_IMAGE_URL = "sitemapImageUrl";

	/**
	 * Called to do initial creation of the table.
	 * 
	 * @param database
	 *            - SQLiteDatabase instance to create the table in.
	 */
	public static void onCreate(SQLiteDatabase database) {
		// Code is the primary key, so codes are unique. hmy is a plain integer with no uniqueness
		// rule. Unlike the other tables this has no "if not exists", so running it when the table
		// already exists throws.
		database.execSQL("create table " + TABLE_NAME + " (" +
				COLUMN_PROPERTY_HMY + " integer, " +
				COLUMN_PROPERTY_CODE + " text primary key, " +
				COLUMN_PROPERTY_NAME + " text, " +
				COLUMN_PROPERTY_ADDR_1 + " text, " +
				COLUMN_PROPERTY_ADDR_2 + " text, " +
				COLUMN_PROPERTY_CITY + " text, " +
				COLUMN_PROPERTY_STATE + " text, " +
				COLUMN_PROPERTY_ZIP_CODE + " text, " +
				COLUMN_PROPERTY_LEASE_TERM_MIN + " integer, " +
				COLUMN_PROPERTY_LEASE_TERM_NORMAL + " integer, " +
				COLUMN_PROPERTY_DESCRIPTION  + " text, " +
				COLUMN_PROPERTY_HOMEPAGE_URL + " text, " +
				COLUMN_PROPERTY_BROCHURE_URL + " text, " +
				COLUMN_PROPERTY_MAP_URL + " text, " +
				COLUMN_PROPERTY_SITEMAP_IMAGE_URL + " text " +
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
	public PropertyTable(Context context) {
		mContext = context;
		// Each instance owns its own helper, and close() closes that helper.
		mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
	}

	/**
	 * Open the database for reading and writing.
	 * @throws android.database.SQLException
	 */
	public void open() throws SQLException {
		// Until this runs, mDatabase is null and every query, insert or delete throws
		// NullPointerException.
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Close the database.
	 */
	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Delete a single Property from the database
	 * 
	 * @param propertyCode - unique Property key (property code)
	 * @return The number of rows affected, 0 if none.
	 */
	public int deleteProperty(String propertyCode) {	
		String whereClause = COLUMN_PROPERTY_CODE + "=?";
		// String.valueOf turns a null code into the text "null", so a null argument matches no
		// real row and returns 0.
		return mDatabase.delete(TABLE_NAME, whereClause, new String[] { String.valueOf(propertyCode) });
	}
	
	/** 
	 * Deletes all Properties from the database.
	 * 
	 * @return The number of rows affected, 0 if none.
	 */
	public int deleteAllProperties() {
		// A null where clause removes every row. The return value is the number of rows removed.
		return mDatabase.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Add Property to the database (should be used with caution, updateProperty should suffice if you aren't 
	 *     using this to safely update the database tables), all low level details are transparent. 
	 * 
	 * @param propertyObj - the Property object to add.
	 * @return  true if a Property was added, else false
	 */
	public boolean addProperty(Property propertyObj) {		
		ContentValues values = new ContentValues();
		
		// write out the main data stored in the Property object
		values.put(COLUMN_PROPERTY_HMY, propertyObj.getHmy());
		values.put(COLUMN_PROPERTY_CODE, propertyObj.getCode());
		values.put(COLUMN_PROPERTY_NAME, propertyObj.getName());
		values.put(COLUMN_PROPERTY_ADDR_1, propertyObj.getAddressLine1());
		values.put(COLUMN_PROPERTY_ADDR_2, propertyObj.getAddressLine2());
		values.put(COLUMN_PROPERTY_CITY, propertyObj.getCity());
		values.put(COLUMN_PROPERTY_STATE, propertyObj.getState());
		values.put(COLUMN_PROPERTY_ZIP_CODE, propertyObj.getZipCode());
		values.put(COLUMN_PROPERTY_LEASE_TERM_MIN, propertyObj.getLeasingTermMin());
		values.put(COLUMN_PROPERTY_LEASE_TERM_NORMAL, propertyObj.getLeasingTermNormal());
		values.put(COLUMN_PROPERTY_DESCRIPTION, propertyObj.getDescription());
		values.put(COLUMN_PROPERTY_HOMEPAGE_URL, propertyObj.getHomepageUrl());
		values.put(COLUMN_PROPERTY_BROCHURE_URL, propertyObj.getBrochureUrl());
		values.put(COLUMN_PROPERTY_MAP_URL, propertyObj.getMapUrl());
		values.put(COLUMN_PROPERTY_SITEMAP_IMAGE_URL, propertyObj.getSitemapImageUrl());
	
		// open the in-line table for images, put and clean up
		ImageTable imageTable = new ImageTable(mContext);		
		// The old images are replaced before the property row is written: every image with this
		// code is deleted, then each image in the object is written. An exception here is only
		// printed, so the insert below still runs even if only some images were written.
		try {
			imageTable.open();
			imageTable.deleteImagesWithPropertyCode(propertyObj.getCode());
			for (Image img : propertyObj.getPropertyImages()) {
				imageTable.addImage(img);
			}
			imageTable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// insert returns -1 on failure, for example when a row with this code already exists. Any
		// rowid of 0 or more counts as success.
		return mDatabase.insert(TABLE_NAME, null, values) >= 0;
	}
	
	/**
	 * Updates a Property in the database (modifies| writes out all data), all low level details are 
	 *     transparent to the developer, and uses low level "update" methods.
	 * 
	 * @param propertyObj - Property object to be updated in the database.
	 * @return  true if the Property was replaced, else false.
	 */
	public boolean updateProperty(Property propertyObj) {		
		ContentValues values = new ContentValues();
		
		// write out the main data stored in the Property object
		values.put(COLUMN_PROPERTY_HMY, propertyObj.getHmy());
		values.put(COLUMN_PROPERTY_CODE, propertyObj.getCode());
		values.put(COLUMN_PROPERTY_NAME, propertyObj.getName());
		values.put(COLUMN_PROPERTY_ADDR_1, propertyObj.getAddressLine1());
		values.put(COLUMN_PROPERTY_ADDR_2, propertyObj.getAddressLine2());
		values.put(COLUMN_PROPERTY_CITY, propertyObj.getCity());
		values.put(COLUMN_PROPERTY_STATE, propertyObj.getState());
		values.put(COLUMN_PROPERTY_ZIP_CODE, propertyObj.getZipCode());
		values.put(COLUMN_PROPERTY_LEASE_TERM_MIN, propertyObj.getLeasingTermMin());
		values.put(COLUMN_PROPERTY_LEASE_TERM_NORMAL, propertyObj.getLeasingTermNormal());
		values.put(COLUMN_PROPERTY_DESCRIPTION, propertyObj.getDescription());
		values.put(COLUMN_PROPERTY_HOMEPAGE_URL, propertyObj.getHomepageUrl());
		values.put(COLUMN_PROPERTY_BROCHURE_URL, propertyObj.getBrochureUrl());
		values.put(COLUMN_PROPERTY_MAP_URL, propertyObj.getMapUrl());
		values.put(COLUMN_PROPERTY_SITEMAP_IMAGE_URL, propertyObj.getSitemapImageUrl());
	
		// open the in-line table for images, put and clean up
		ImageTable imageTable = new ImageTable(mContext);		
		// Same image replacement as in addProperty. An exception is printed and the property row
		// is still written.
		try {
			imageTable.open();
			imageTable.deleteImagesWithPropertyCode(propertyObj.getCode());
			for (Image img : propertyObj.getPropertyImages()) {
				imageTable.addImage(img);
			}
			imageTable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// replace overwrites any existing row with the same code, or inserts one if there is none.
		// This is why updateProperty works for new and existing codes. It returns -1 on failure.
		return mDatabase.replace(TABLE_NAME, null, values) >= 0;
	}
	
	/** 
	 * Get all of the Property entries from the database.
	 * 
	 * @return The all the Properties from the database.
	 */
	public ArrayList<Property> getAllProperties() {

		Cursor cursor = null;
		ArrayList <Property> propertiesList = new ArrayList<Property>();
		
		try {
			// read all of the Property entries from the database
            cursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            
            // check cursor not null
            if (null == cursor) {
                // Turns a null cursor into an exception, which the catch below reduces to an empty
                // list.
                throw new SQLiteAbortException();
            }
            
			// One ImageTable is opened for the whole loop rather than once per row.
			ImageTable imageTableObj = new ImageTable(mContext);
			imageTableObj.open();
            
            // read each Property from the database
            while (cursor.moveToNext()) {
                Property propertyObj = new Property();
                
                propertyObj.setHmy(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_HMY)));
				propertyObj.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_CODE)));
				propertyObj.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_NAME)));
				propertyObj.setAddressLine1(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ADDR_1)));
				propertyObj.setAddressLine2(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ADDR_2)));
				propertyObj.setCity(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_CITY)));
				propertyObj.setState(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_STATE)));
				propertyObj.setZipCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ZIP_CODE)));
				propertyObj.setLeasingTermMin(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_LEASE_TERM_MIN)));
                propertyObj.setLeasingTermNormal(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_LEASE_TERM_NORMAL)));
				propertyObj.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_DESCRIPTION)));
				propertyObj.setHomepageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_HOMEPAGE_URL)));
				propertyObj.setBrochureUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_BROCHURE_URL)));
				propertyObj.setMapUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_MAP_URL)));
				propertyObj.setSitemapImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_SITEMAP_IMAGE_URL)));			
				// Images are looked up by the code just read, so each property gets only its own
				// images.
				propertyObj.setPropertyImages(imageTableObj.getImagesWithPropertyCode(propertyObj.getCode()));

                propertiesList.add(propertyObj);
            }
            
            imageTableObj.close();
            
		} catch (Exception e) {
			// After any exception the returned list holds only the properties read before it, and
			// the caller gets no signal.
			e.printStackTrace();
		} finally {
            // Runs on every path, so the cursor is closed even after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
		
		return propertiesList;
	}
	
	/**
	 * Get the Property using the property (property) code key
	 *     The developer needs to pay close attention to validating this query has a result.
	 * 
	 * @param propertyCode - the primary key value for this table (property code string)
	 * @return a valid Property object with results from table or null if nothing exists in database 
	 *         for those value (or an exception occurs)
	 */
	public Property getPropertyWithCode(String propertyCode) {
		
		Cursor cursor = null;
		Property propertyObj = null;
		
		try {
			// read the Property entry with the given code from the database
			String whereClause = COLUMN_PROPERTY_CODE + "=?";
            // The code is passed as a bind argument. String.valueOf maps a null code to the text
            // "null".
            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[] { String.valueOf(propertyCode) }, null, null, null);
            
            // check cursor not null
            if (null == cursor) {
                throw new SQLiteAbortException();
            }
            
            // a single result was expected and requested
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                propertyObj = new Property();

                propertyObj.setHmy(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_HMY)));
				propertyObj.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_CODE)));
				propertyObj.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_NAME)));
				propertyObj.setAddressLine1(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ADDR_1)));
				propertyObj.setAddressLine2(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ADDR_2)));
				propertyObj.setCity(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_CITY)));
				propertyObj.setState(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_STATE)));
				propertyObj.setZipCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_ZIP_CODE)));
				propertyObj.setLeasingTermMin(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_LEASE_TERM_MIN)));
                propertyObj.setLeasingTermNormal(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_LEASE_TERM_NORMAL)));
				propertyObj.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_DESCRIPTION)));
				propertyObj.setHomepageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_HOMEPAGE_URL)));
				propertyObj.setBrochureUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_BROCHURE_URL)));
				propertyObj.setMapUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_MAP_URL)));
				propertyObj.setSitemapImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROPERTY_SITEMAP_IMAGE_URL)));			

				ImageTable imageTableObj = new ImageTable(mContext);
				// Image errors are caught here on their own, so the property is still returned,
				// just without images loaded from the table.
				try {
					imageTableObj.open();
					propertyObj.setPropertyImages(imageTableObj.getImagesWithPropertyCode(propertyObj.getCode()));
					imageTableObj.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

            }

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		    	
		// Null means no row had this code, or an exception occurred before the object was built.
		return propertyObj;
	}

}
