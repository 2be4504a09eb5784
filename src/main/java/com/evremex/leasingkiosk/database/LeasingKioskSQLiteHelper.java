/*
 * Creates and versions the single on-device SQLite database by handing schema work to the table
 * classes. Each table class exposes static onCreate and onUpgrade hooks that this helper calls in
 * a fixed sequence. Separately, each table instance builds its own helper to get a connection to
 * the same file.
 */
package com.evremex.leasingkiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evremex.leasingkiosk.database.dao.AgentTable;
import com.evremex.leasingkiosk.database.dao.AmenityTable;
import com.evremex.leasingkiosk.database.dao.ImageTable;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dao.RentableItemTypeTable;
import com.evremex.leasingkiosk.database.dao.SourceTable;
import com.evremex.leasingkiosk.database.dao.UnitPricingTable;
import com.evremex.leasingkiosk.database.dao.UnitTable;
import com.evremex.leasingkiosk.database.dao.UnitTypeConcessionTable;
import com.evremex.leasingkiosk.database.dao.UnitTypeTable;

public class LeasingKioskSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Every table class builds a helper with this same name, so they all read and write one
	 * database file.
	 */
	private static final String DATABASE_NAME = "LeasingKiosk";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
	 * next open run onUpgrade instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	public LeasingKioskSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database is first created; the property table is built before the agent table,
	 * whose foreign key names property(code).
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		PropertyTable.onCreate(database);
		UnitTypeConcessionTable.onCreate(database);
		AgentTable.onCreate(database);
		AmenityTable.onCreate(database);
		SourceTable.onCreate(database);
		RentableItemTypeTable.onCreate(database);
		UnitTable.onCreate(database);
		UnitTypeTable.onCreate(database);
		UnitTypeConcessionTable.onCreate(database);
		UnitPricingTable.onCreate(database);
		ImageTable.onCreate(database);
	}

	/**
	 * Passes both version numbers to each table hook so it can decide what to change; the agent,
	 * amenity and image hooks leave their tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		PropertyTable.onUpgrade(database, oldVersion, newVersion);
		UnitTypeConcessionTable.onUpgrade(database, oldVersion, newVersion);
		AgentTable.onUpgrade(database, oldVersion, newVersion);
		AmenityTable.onUpgrade(database, oldVersion, newVersion);
		SourceTable.onUpgrade(database, oldVersion, newVersion);
		RentableItemTypeTable.onUpgrade(database, oldVersion, newVersion);
		UnitTable.onUpgrade(database, oldVersion, newVersion);
		UnitTypeTable.onUpgrade(database, oldVersion, newVersion);
		UnitTypeConcessionTable.onUpgrade(database, oldVersion, newVersion);
		UnitPricingTable.onUpgrade(database, oldVersion, newVersion);
		ImageTable.onUpgrade(database, oldVersion, newVersion);
		
	}

}
