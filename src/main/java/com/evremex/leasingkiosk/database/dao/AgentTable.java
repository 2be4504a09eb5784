/*
 * Stores and reads agent rows tied to a property key. The static onCreate and onUpgrade hooks are
 * called by the database helper when the schema is built. An instance wraps its own helper: call
 * open() to get the writable database, then add, update, delete or list agents, then close().
 * Every instance method uses the database that open() assigns, so calling one before open() fails
 * on the null field.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Agent;

import java.util.ArrayList;

public class AgentTable {

    public static final String TABLE_NAME = "agent";
    private static final String COLUMN_AGENT_DB_ID = "agentDbId";
    private static final String COLUMN_AGENT_NAME = "name";
    private static final String COLUMN_AGENT_PROPERTY_TABLE_KEY = "propertyTableKey";

    /**
     * Null until open() assigns it; shared by every data method of this instance.
     */
    private SQLiteDatabase mDatabase;
    private final LeasingKioskSQLiteHelper mDatabaseHelper;

    public static void onCreate(SQLiteDatabase database) {
        // Produces "create table if not exists agent (agentDbId integer primary key autoincrement,
        // name text, propertyTableKey text not null, foreign key (propertyTableKey) references
        // property(code) on delete cascade )". The cascade removes an agent when its property row
        // is deleted, as long as SQLite foreign key enforcement is on.
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ");
        sql.append(TABLE_NAME);
        sql.append(" (");
        sql.append(COLUMN_AGENT_DB_ID);
        sql.append(" integer primary key autoincrement, ");
        sql.append(COLUMN_AGENT_NAME);
        sql.append(" text, ");
        sql.append(COLUMN_AGENT_PROPERTY_TABLE_KEY);
        sql.append(" text not null, ");
        sql.append(" foreign key (");
        sql.append(COLUMN_AGENT_PROPERTY_TABLE_KEY);
        sql.append(") references ");
        sql.append("property");
        sql.append("(code) on delete cascade ");
        sql.append(")");
        database.execSQL(sql.toString());
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public AgentTable(Context context) {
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

    /**
     * Closes the helper and with it the database that open() returned.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    public Agent addAgent(Agent item) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_AGENT_NAME, item.getName());
        values.put(COLUMN_AGENT_PROPERTY_TABLE_KEY, item.getPropertyTableKey());

        // insert returns the new row id, or -1 on failure, for example when a null property key
        // breaks the not null constraint. The id is stored on the item either way, and any value
        // of 0 or below makes the method return null.
        item.setId(mDatabase.insert(TABLE_NAME, null, values));
        return (item.getId() <= 0) ? null : item;
    }

    public int deleteAgentsWithPropertyCode(String propertyTableKey) {

        // Delete Agent rows with property code
        String selection = COLUMN_AGENT_PROPERTY_TABLE_KEY + " = ?";
        return mDatabase.delete(TABLE_NAME, selection, new String[] { String.valueOf(propertyTableKey) });
    }

    public int updateAgent(Agent agent) {

        // Defining the where clause
        String selection = COLUMN_AGENT_DB_ID + "=" + agent.getId();

        // Updating Agent info
        ContentValues values = new ContentValues();
        values.put(COLUMN_AGENT_NAME, agent.getName());
        values.put(COLUMN_AGENT_PROPERTY_TABLE_KEY, agent.getPropertyTableKey());
        return mDatabase.update(TABLE_NAME, values, selection, null);
    }

    public ArrayList<Agent> getAgentsWithPropertyCode(String property_code) {

        // Initializing result list
        ArrayList<Agent> result = new ArrayList<Agent>();

        Cursor cursor = null;
        // Any exception, including the one thrown for a null cursor, is printed and swallowed. The
        // caller gets whatever agents were read before the failure, possibly an empty list, and
        // the finally block closes the cursor in every case.
        try {
            // Querying Agent info
            String selection = COLUMN_AGENT_PROPERTY_TABLE_KEY + "=?";
            cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { String.valueOf(property_code) }, null, null, null);

            // Retrieving Agent info
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    Agent agent = new Agent();
                    agent.setId(cursor.getLong(cursor.getColumnIndexOrThrow("agentDbId")));
                    agent.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    agent.setPropertyTableKey(cursor.getString(cursor.getColumnIndexOrThrow("propertyTableKey")));

                    result.add(agent);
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
