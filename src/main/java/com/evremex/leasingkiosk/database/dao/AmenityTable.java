/*
 * Keeps amenity rows that can point at a property, a unit, or both through two text keys, and
 * reads them back by either key. Table creation is a static hook run by the database helper. An
 * instance opens its own writable connection with open(), which every add, update, delete and
 * query method needs, and releases it with close(). No foreign key is declared, so deleting a
 * property row does not cascade to its amenities; deleteAmenitiesWithPropertyCode removes them by
 * key.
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

import java.util.ArrayList;

public class AmenityTable {

    public static final String TABLE_NAME = "amenity";
    private static final String COLUMN_AMENITY_DB_ID = "amenityDbId";
    /**
     * The amenity's description is kept in a column named "name", and both query methods read that
     * literal name back into the description.
     */
    private static final String COLUMN_AMENITY_DESCRIPTION = "name";
    private static final String COLUMN_AMENITY_PROPERTY_TABLE_KEY = "propertyTableKey";
    private static final String COLUMN_AMENITY_UNIT_TABLE_KEY = "unitTableKey";

    private SQLiteDatabase mDatabase;
    private final LeasingKioskSQLiteHelper mDatabaseHelper;

    /**
     * Both key columns are plain nullable text, so an amenity may have only a property key, only a
     * unit key, or neither.
     */
    public static void onCreate(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ");
        sql.append(TABLE_NAME);
        sql.append(" (");
        sql.append(COLUMN_AMENITY_DB_ID);
        sql.append(" integer primary key autoincrement, ");
        sql.append(COLUMN_AMENITY_DESCRIPTION);
        sql.append(" text, ");
        sql.append(COLUMN_AMENITY_PROPERTY_TABLE_KEY);
        sql.append(" text, ");
        sql.append(COLUMN_AMENITY_UNIT_TABLE_KEY);
        sql.append(" text) ");
        database.execSQL(sql.toString());
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public AmenityTable(Context context) {
        mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
    }

    /**
     * Opens database for writing
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * The row id from insert, or -1 on failure, is written into the amenity before the check. A
     * failed add therefore leaves -1 on the passed object while the method returns null.
     */
    public Amenity addAmenity(Amenity amenity) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_AMENITY_DESCRIPTION, amenity.getDescription());
        values.put(COLUMN_AMENITY_PROPERTY_TABLE_KEY, amenity.getPropertyTableKey());
        values.put(COLUMN_AMENITY_UNIT_TABLE_KEY, amenity.getUnitTableKey());

        amenity.setId(mDatabase.insert(TABLE_NAME, null, values));
        return (amenity.getId() <= 0) ? null : amenity;
    }

    /**
     * Removes only rows whose property key equals the argument. Rows with a null property key
     * never match "= ?", and a null argument becomes the text "null" through String.valueOf.
     */
    public int deleteAmenitiesWithPropertyCode(String propertyCode) {
        // Delete Amenity rows with property code
        String selection = COLUMN_AMENITY_PROPERTY_TABLE_KEY + " = ?";
        return mDatabase.delete(TABLE_NAME, selection, new String[] { String.valueOf(propertyCode) });
    }

    public int updateAmenity(Amenity amenity) {

        // Defining the where clause
        String selection = COLUMN_AMENITY_DB_ID + "=" + amenity.getId();

        // Updating Amenity info
        ContentValues values = new ContentValues();
        values.put(COLUMN_AMENITY_DESCRIPTION, amenity.getDescription());
        values.put(COLUMN_AMENITY_PROPERTY_TABLE_KEY, amenity.getPropertyTableKey());
        values.put(COLUMN_AMENITY_UNIT_TABLE_KEY, amenity.getUnitTableKey());
        return mDatabase.update(TABLE_NAME, values, selection, null);
    }

    public ArrayList<Amenity> getAmenitiesWithPropertyCode(String property_code) {

        // Initializing result list
        ArrayList<Amenity> result = new ArrayList<Amenity>();

        Cursor cursor = null;
        // Failures inside this block are printed rather than thrown, leaving the caller with the
        // rows collected so far.
        try {
            // Querying Amenity info
            String selection = COLUMN_AMENITY_PROPERTY_TABLE_KEY + "=?";
            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { String.valueOf(property_code) }, null, null, null);

            // Retrieving Amenity info
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    Amenity amenity = new Amenity();
                    amenity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("amenityDbId")));
                    amenity.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    amenity.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow("propertyTableKey")));
                    amenity.setUnitTableKey(cursor.getString(cursor.getColumnIndexOrThrow("unitTableKey")));

                    result.add(amenity);
                }
            } else {
                throw new SQLiteAbortException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Uses the same reading steps as the property lookup but filters on the unit key, so an
     * amenity stored with both keys appears in the results of both methods.
     */
    public ArrayList<Amenity> getAmenitiesWithUnitCode(String unit_code) {

        // Initializing result list
        ArrayList<Amenity> result = new ArrayList<Amenity>();

        Cursor cursor = null;
        try {
            // Querying Amenity info
            String selection = COLUMN_AMENITY_UNIT_TABLE_KEY + "=?";
            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { String.valueOf(unit_code) }, null, null, null);

            // Retrieving Amenity info
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    Amenity amenity = new Amenity();
                    amenity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("amenityDbId")));
                    amenity.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    amenity.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow("propertyTableKey")));
                    amenity.setUnitTableKey(cursor.getString(cursor.getColumnIndexOrThrow("unitTableKey")));

                    result.add(amenity);
                }
            } else {
                throw new SQLiteAbortException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

}
