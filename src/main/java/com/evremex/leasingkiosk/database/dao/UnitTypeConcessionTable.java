/*
 * Stores and reads the concessions of a unit type in a SQLite table whose rows point at a unit
 * type code. Callers create the object with a context, call open to get the writable database,
 * then add, update, delete or query rows, and call close to release the helper. Rows are found
 * either by their autoincrement id or by the unit type key. Deleting by key and then adding rows
 * together let a caller replace a unit type's whole set of concessions.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.UnitTypeConcession;

import java.util.ArrayList;

public class UnitTypeConcessionTable {

    public static final String TABLE_NAME = "unitConcession";

    private static final String COLUMN_UNIT_CONCESSION_DB_ID  = "unitConcessionDbId";
    private static final String COLUMN_UNIT_CONCESSION_DESCRIPTION = "description";
    private static final String COLUMN_UNIT_CONCESSION_TERM  = "term";
    private static final String COLUMN_UNIT_CONCESSION_VALUE  = "value";
    private static final String COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY  = "unitTypeTableKey";

    private final LeasingKioskSQLiteHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * unitTypeTableKey is required and refers to the code column of the unit type table. When
     * SQLite enforces foreign keys, on delete cascade removes a unit type's concessions along with
     * it.
     */
    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL("create table if not exists " + TABLE_NAME + " (" +
                COLUMN_UNIT_CONCESSION_DB_ID + " integer primary key autoincrement, " +
                COLUMN_UNIT_CONCESSION_DESCRIPTION +" text, " +
                COLUMN_UNIT_CONCESSION_TERM +" integer, " +
                COLUMN_UNIT_CONCESSION_VALUE+" real, " +
                COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY+" text not null, " +
                " foreign key ("+COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY+
                ") references "+UnitTypeTable.TABLE_NAME+"("+UnitTypeTable.COLUMN_UNIT_TYPE_CODE+
                ") on delete cascade)");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Each instance owns its own helper. mDatabase stays null until open is called, so every read
     * or write method needs open to have been called first.
     */
    public UnitTypeConcessionTable(Context context)
    {
        mDatabaseHelper = new LeasingKioskSQLiteHelper(context);
    }

    public void open() throws SQLException {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close()
    {
        mDatabaseHelper.close();
    }

    /**
     * Writes every field except the id, which SQLite assigns. The row id from insert is copied
     * onto the passed object. The same object is returned, or null when insert reports -1 on
     * failure.
     */
    public UnitTypeConcession addConcession(UnitTypeConcession concession){

        // place data into content values
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNIT_CONCESSION_DESCRIPTION, concession.getDescription());
        values.put(COLUMN_UNIT_CONCESSION_TERM, concession.getTerm());
        values.put(COLUMN_UNIT_CONCESSION_VALUE, concession.getValue());
        values.put(COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY, concession.getUnitTypeTableKey());

        long id = mDatabase.insert(TABLE_NAME, null, values);
        concession.setId(id);
        return id <= 0 ? null : concession;
    }

    /**
     * Removes all concessions for one unit type and returns how many rows were deleted. A null key
     * is bound as the text "null" by String.valueOf.
     */
    public int deleteConcessionsWithUnitType(String unitTypeKey){

        String selection = COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY + " = ?";

        return mDatabase.delete(TABLE_NAME, selection, new String[]{String.valueOf(unitTypeKey)});
    }

    /**
     * Matches the row by the concession's id and overwrites all four data columns. Returns the
     * count of changed rows, which is 0 when no row has that id.
     */
    public int updateConcession(UnitTypeConcession concession) {

        String selection = COLUMN_UNIT_CONCESSION_DB_ID + "=" + concession.getId();

        // place data into content values
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNIT_CONCESSION_DESCRIPTION, concession.getDescription());
        values.put(COLUMN_UNIT_CONCESSION_TERM, concession.getTerm());
        values.put(COLUMN_UNIT_CONCESSION_VALUE, concession.getValue());
        values.put(COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY, concession.getUnitTypeTableKey());

        // updates the row with the same id as the supplied concession
        return mDatabase.update(TABLE_NAME, values, selection, null);
    }

    public ArrayList<UnitTypeConcession> getConcessionsWithUnitType(String unitTypeKey)
    {
        ArrayList<UnitTypeConcession> foundConcessions = new ArrayList<UnitTypeConcession>();
        Cursor cursor = null;

        try
        {
            String selection = COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[]{String.valueOf(unitTypeKey)}, null, null,
                    null);

            // Throwing here sends a null cursor into the catch below, so the caller gets an empty
            // list instead of an exception.
            if (cursor == null)
            {
                throw new SQLiteAbortException();
            }

            // move to each row in turn and create a concession from it
            while (cursor.moveToNext())
            {
                // Columns are looked up by name, so the column order of the all-columns query
                // (null projection) does not matter.
                UnitTypeConcession concession = new UnitTypeConcession();
                concession.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UNIT_CONCESSION_DB_ID)));
                concession.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_CONCESSION_DESCRIPTION)));
                concession.setTerm(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_UNIT_CONCESSION_TERM)));
                concession.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_UNIT_CONCESSION_VALUE)));
                concession.setUnitTypeTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIT_CONCESSION_UNIT_TYPE_TABLE_KEY)));

                foundConcessions.add(concession);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }  finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }

        return foundConcessions;
    }
}
