/*
 * Robolectric tests of the local SQLite store. The first checks that the helper creates every
 * expected table. The second writes a property with two images and a unit with an amenity and an
 * image through PropertyTable and UnitTable, then reads each back by code with its child rows.
 * Each table object is opened before use and closed after the read.
 */
package com.evremex.leasingkiosk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dao.UnitTable;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.database.dataclasses.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Test
	public void helperCreatesEveryTable() {
		SQLiteDatabase db = new LeasingKioskSQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists the schema, and type = 'table' leaves out indexes and other objects.
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
		while (c.moveToNext()) tables.add(c.getString(0));
		c.close();
		for (String t : new String[] { "property", "agent", "amenity", "source", "rentableItemType", "unit", "unitType",
				"unitConcession", "unitPricing", "image" }) {
			// The message is the table name, so a failure names the missing table.
			assertTrue(t, tables.contains(t));
		}
	}

	@Test
	public void propertyWithImagesAndUnitWithAmenitiesReadBackWhole() {
		Property property = new Property();
		property.setCode("p1");
		property.setName("Maple Court");
		property.setLeasingTermNormal(12);
		ArrayList<Image> images = new ArrayList<Image>();
		images.add(image("http://h/a.png", "p1", null));
		images.add(image("http://h/b.png", "p1", null));
		property.setPropertyImages(images);
		PropertyTable propertyTable = new PropertyTable(RuntimeEnvironment.getApplication());
		propertyTable.open();
		// The store starts empty, so updateProperty must also insert a property that does not
		// exist yet.
		assertTrue(propertyTable.updateProperty(property));
		Property back = propertyTable.getPropertyWithCode("p1");
		propertyTable.close();
		assertEquals("Maple Court", back.getName());
		assertEquals(12, back.getLeasingTermNormal());
		assertEquals(2, back.getPropertyImages().size());
		// Index 1 being the second URL written shows that image order survives the round trip.
		assertEquals("http://h/b.png", back.getPropertyImages().get(1).getUrl());

		Unit unit = new Unit();
		unit.setCode("u101");
		// Links the unit to the property written above by its code.
		unit.setPropertyTableKey("p1");
		unit.setMarketRent(1250.5);
		Amenity amenity = new Amenity();
		amenity.setDescription("Balcony");
		unit.addAmenity(amenity);
		// Added straight into the list the getter returns; the image carries only a unit key.
		unit.getUnitImages().add(image("http://h/u.png", null, "u101"));
		UnitTable unitTable = new UnitTable(RuntimeEnvironment.getApplication());
		unitTable.open();
		assertTrue(unitTable.updateUnit(unit));
		Unit unitBack = unitTable.getUnitWithCode("u101");
		unitTable.close();
		// A tolerance of 0.001 allows for the double's round trip through the store.
		assertEquals(1250.5, unitBack.getMarketRent(), 0.001);
		assertEquals("Balcony", unitBack.getAmenities().get(0).getDescription());
		assertEquals("http://h/u.png", unitBack.getUnitImages().get(0).getUrl());
	}

	/**
	 * The owner is chosen by which key is non-null: property code for property images, unit code
	 * for unit images.
	 */
	private static Image image(String url, String propertyCode, String unitCode) {
		Image image = new Image();
		image.setUrl(url);
		image.setPropertyTableKey(propertyCode);
		image.setUnitTableKey(unitCode);
		return image;
	}
}
