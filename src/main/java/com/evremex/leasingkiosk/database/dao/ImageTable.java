/*
 * Persists image records, each holding a url and a text data value, linked to a property key, a
 * unit key, or both. The helper runs the static onCreate when the database file is first created.
 * Instances call open() before any add, update, delete or query, and close() afterwards. Rows can
 * be removed or listed by either key, and with no foreign key declared, deleting a property row
 * does not cascade to its images.
 */
package com.evremex.leasingkiosk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Image;

import java.util.ArrayList;

public class ImageTable {

	public static final String TABLE_NAME = "image";
	private static final String COLUMN_IMAGE_DB_ID = "imageDbId";
	private static final String COLUMN_IMAGE_URL = "url";
	/**
	 * Declared as text, so the data value is stored and read back as a String rather than a blob.
	 */
	private static final String COLUMN_IMAGE_DATA = "data";
	private static final String COLUMN_IMAGE_PROPERTY_TABLE_KEY = "propertyTableKey";
	private static final String COLUMN_IMAGE_UNIT_TABLE_KEY = "unitTableKey";

	private SQLiteDatabase mDatabase;
	private final LeasingKioskSQLiteHelper mDatabaseHelper;

	/**
	 * The unit key column is declared before the property key column; inserts and reads go by
	 * column name, so that order has no effect on them.
	 */
	public static void onCreate(SQLiteDatabase database) {
		StringBuilder sql = new StringBuilder();
		sql.append("create table if not exists ");
		sql.append(TABLE_NAME);
		sql.append(" (");
		sql.append(COLUMN_IMAGE_DB_ID);
		sql.append(" integer primary key autoincrement, ");
		sql.append(COLUMN_IMAGE_URL);
		sql.append(" text, ");
		sql.append(COLUMN_IMAGE_DATA);
		sql.append(" text, ");
		sql.append(COLUMN_IMAGE_UNIT_TABLE_KEY);
		sql.append(" text, ");
		sql.append(COLUMN_IMAGE_PROPERTY_TABLE_KEY);
		sql.append(" text ");
		sql.append(") ");
		database.execSQL(sql.toString());
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public ImageTable(Context context) {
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

	public Image addImage(Image image) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_IMAGE_URL, image.getUrl());
		values.put(COLUMN_IMAGE_DATA, image.getData());
		values.put(COLUMN_IMAGE_PROPERTY_TABLE_KEY, image.getPropertyTableKey());
		values.put(COLUMN_IMAGE_UNIT_TABLE_KEY, image.getUnitTableKey());

		// Stores the result of insert on the image itself: the new row id, or -1 on error. The
		// first image in an empty table gets id 1 and is returned, while -1 makes the method
		// return null.
		image.setId(mDatabase.insert(TABLE_NAME, null, values));
		return (image.getId() <= 0) ? null : image;
	}

	public int deleteImagesWithPropertyCode(String propertyCode) {
		// Delete Image rows with property code
		String selection = COLUMN_IMAGE_PROPERTY_TABLE_KEY + " = ?";
		return mDatabase.delete(TABLE_NAME, selection, new String[] { String.valueOf(propertyCode) });
	}

	/**
	 * Counterpart of the property delete: returns the number of image rows whose unit key equals
	 * the argument, or 0 when none match.
	 */
	public int deleteImagesWithUnitCode(String unitCode) {
		// Delete Image rows with unit code
		String selection = COLUMN_IMAGE_UNIT_TABLE_KEY + " = ?";
		return mDatabase.delete(TABLE_NAME, selection, new String[] { String.valueOf(unitCode) });
	}

	public int updateImage(Image image) {

		// Defining the where clause
		String selection = COLUMN_IMAGE_DB_ID + "=" + image.getId();

		// Updating Image info
		ContentValues values = new ContentValues();
		values.put(COLUMN_IMAGE_URL, image.getUrl());
		values.put(COLUMN_IMAGE_DATA, image.getData());
		values.put(COLUMN_IMAGE_PROPERTY_TABLE_KEY, image.getPropertyTableKey());
		values.put(COLUMN_IMAGE_UNIT_TABLE_KEY, image.getUnitTableKey());
		return mDatabase.update(TABLE_NAME, values, selection, null);
	}

	public ArrayList<Image> getImagesWithPropertyCode(String propertyCode) {

		// Initializing result list
		ArrayList<Image> result = new ArrayList<Image>();

		Cursor cursor = null;
		// Errors, including the abort thrown when query returns no cursor, are printed and not
		// rethrown, so an empty list can mean either no matches or a failure.
		try {
			// Querying Image info
			String selection = COLUMN_IMAGE_PROPERTY_TABLE_KEY + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { String.valueOf(propertyCode) }, null, null, null);

			// Retrieving Image info
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Image image = new Image();

					// Reads use the same column constants that build the table, so changing a
					// constant's value changes the schema and the reads together.
					image.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_DB_ID)));
					image.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)));
					image.setData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_DATA)));
					image.setPropertyTableKey(cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_IMAGE_PROPERTY_TABLE_KEY)));
					image.setUnitTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_UNIT_TABLE_KEY)));

					result.add(image);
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
	 * Mirrors the property lookup but filters on the unit key, so an image carrying both keys is
	 * returned by both methods.
	 */
	public ArrayList<Image> getImagesWithUnitCode(String unitCode) {

		// Initializing result list
		ArrayList<Image> result = new ArrayList<Image>();

		Cursor cursor = null;
		try {
			// Querying Image info
			String selection = COLUMN_IMAGE_UNIT_TABLE_KEY + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { String.valueOf(unitCode) }, null, null, null);

			// Retrieving Image info
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Image image = new Image();

					image.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_DB_ID)));
					image.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)));
					image.setData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_DATA)));
					image.setPropertyTableKey(cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_IMAGE_PROPERTY_TABLE_KEY)));
					image.setUnitTableKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_UNIT_TABLE_KEY)));

					result.add(image);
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
