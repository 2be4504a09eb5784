/*
 * Persists unit types, keyed by their text code and owned by a property row, together with each
 * unit type's concessions kept in the concession table. Saving a unit type first rebuilds its
 * concessions through a separate concession table object and then inserts or replaces the unit
 * type row. Reading one unit type by code loads its concessions into it, while listing the unit
 * types of a property returns them without concessions. As with the concession table, open must be
 * called before any read or write, and close afterwards.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.UnitType;
import com.evremex.leasingkiosk.database.dataclasses.UnitTypeConcession;

import java.util.ArrayList;

public class UnitTypeTable
{
    public static final String TABLE_NAME = "unitType";

    static final String COLUMN_UNIT_TYPE_CODE = "code";
    private static final String COLUMN_UNIT_TYPE_NAME = "name";
    private static final String COLUMN_UNIT_TYPE_BEDROOMS = "bedrooms";
    private static final String COLUMN_UNIT_TYPE_BATHROOMS = "bathrooms";
    private static final String COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY = "propertyTableKey";

    private final LeasingKioskSQLiteHelper mDatabaseHelper;
    private final Context mContext;
    private SQLiteDatabase mDatabase;

    /**
     * The code column is the primary key, so at most one row exists per code, and each row must
     * name a property code. When SQLite enforces foreign keys, cascade delete removes unit types
     * together with their property.
     */
    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL("create table if not exists " + TABLE_NAME + " (" +
                COLUMN_UNIT_TYPE_CODE + " text primary key, " +
                COLUMN_UNIT_TYPE_NAME +" text, " +
                COLUMN_UNIT_TYPE_BEDROOMS +" real, " +
                COLUMN_UNIT_TYPE_BATHROOMS +" integer, " +
                COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY+" text not null, " +
                " foreign key ("+COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY+
                ") references property(code" +
                ") on delete cascade ) ");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * The context is kept so that each call can create a concession table object, each with its
     * own helper.
     */
    public UnitTypeTable(Context context)
    {
        mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
        mContext = context;
    }

    public void open() throws SQLException {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close()
    {
        mDatabaseHelper.close();
    }

    // update or insert depending on existence
    public boolean updateUnitType(UnitType unitType){

        // place data into content values
        ContentValues values = new ContentValues();

        // The code is written too, so the replace below matches an existing row by its primary key
        // and overwrites it instead of adding a second one.
        values.put(COLUMN_UNIT_TYPE_CODE, unitType.getCode());
        values.put(COLUMN_UNIT_TYPE_NAME, unitType.getName());
        values.put(COLUMN_UNIT_TYPE_BEDROOMS, unitType.getBedrooms());
        values.put(COLUMN_UNIT_TYPE_BATHROOMS, unitType.getBathrooms());
        values.put(COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY, unitType.getPropertyTableKey());

        //Insert/Update the concessions.
        UnitTypeConcessionTable concessionTable = new UnitTypeConcessionTable(mContext);
        // Concessions are swapped before the unit type row is written. All rows for this code are
        // deleted, then each concession in the unit type is inserted, and the result of each
        // insert is ignored. Each concession is stored under its own unitTypeTableKey, which is
        // not checked against this code. A failure here is printed and skipped, and the unit type
        // row is still written below.
        try
        {
            concessionTable.open();

            //Clear the previous concessions
            concessionTable.deleteConcessionsWithUnitType(unitType.getCode());

            //And replace with the new concessions
            for (UnitTypeConcession unitConcession : unitType.getUnitTypeConcessions())
            {
                concessionTable.addConcession(unitConcession);
            }

            concessionTable.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // inserts a new row if one doesn't exist, otherwise replaces the old one
        // returns -1 on error
        long rowId = mDatabase.replace(TABLE_NAME, null, values);
        return rowId >= 0;
    }

    /**
     * Deletes every unit type of the given property and returns the row count. This method itself
     * does not touch the concession table.
     */
    public int deleteUnitTypeWithProperty(String propertyKey){

        String selection = COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY + " = ?";

        return mDatabase.delete(TABLE_NAME, selection, new String[]{String.valueOf(propertyKey)});
    }

    /**
     * Returns null when no row has the code or when an error is caught. Because code is the
     * primary key, a query finds either one row or none.
     */
    public UnitType getUnitTypeWithCode(String unitTypeKey)
    {
        UnitType unitType = null;
        Cursor cursor = null;
        try
        {
            String selection = COLUMN_UNIT_TYPE_CODE + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[]{String.valueOf(unitTypeKey)}, null, null,
                    null);

            if (cursor == null)
            {
                throw new SQLiteAbortException();
            }

            // getCount rejects anything but a single match, and moveToFirst puts the cursor on
            // that row before the columns are read.
            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                unitType = new UnitType();
                unitType.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_CODE)));
                unitType.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_NAME)));
                unitType.setBedrooms(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_BEDROOMS)));
                unitType.setBathrooms(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_BATHROOMS)));
                unitType.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY)));

                // Concessions are read through a separate concession table object. If that step
                // fails, the unit type is still returned, without concessions.
                UnitTypeConcessionTable concessionTable = new UnitTypeConcessionTable(mContext);
                try
                {
                    concessionTable.open();

                    ArrayList<UnitTypeConcession> concessions = concessionTable.getConcessionsWithUnitType(unitType.getCode());
                    unitType.addAllUnitTypeConcessions(concessions);

                    concessionTable.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }  finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unitType;
    }

    /**
     * Builds one unit type from each matching row but leaves its concession list as constructed.
     * Use getUnitTypeWithCode to get a unit type together with its concessions.
     */
    public ArrayList<UnitType> getUnitTypesWithProperty(String propertyKey)
    {
        ArrayList<UnitType> unitTypes = new ArrayList<UnitType>();
        Cursor cursor = null;
        try
        {
            String selection = COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[]{String.valueOf(propertyKey)}, null, null,
                    null);

            // A null cursor is thrown into the catch below, so the caller receives an empty list.
            if (cursor == null)
            {
                throw new SQLiteAbortException();
            }

            // move to each row in turn and create a unit type from it
            while (cursor.moveToNext())
            {
                UnitType unitType = new UnitType();
                unitType.setCode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_CODE)));
                unitType.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_NAME)));
                unitType.setBedrooms(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_BEDROOMS)));
                unitType.setBathrooms(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_BATHROOMS)));
                unitType.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_TYPE_PROPERTY_TABLE_KEY)));

                unitTypes.add(unitType);
            }
        } catch (Exception e) {

            // Only printed; unit types read before the failure stay in the returned list.
            e.printStackTrace();
        }  finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unitTypes;
    }
}
