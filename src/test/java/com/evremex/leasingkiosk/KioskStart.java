/*
 * A single test starts the back end and launches LoginActivity through the package's own launcher
 * intent, with the setup link as its data. It confirms the link dialog, renders the window's decor
 * view to a PNG, and checks that the stored website URL now starts with the back end's base URL.
 * The back end stops in finally even when an assertion fails.
 */
package com.evremex.leasingkiosk;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evremex.leasingkiosk.views.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import leasingbackend.LeasingBackend;

/**
 * The start (README): the replacement back end on 127.0.0.1, then the app in its host, Robolectric: LoginActivity from
 * the manifest's launcher intent with a setup link that points the app at the back end. The screen goes to
 * target/kiosk-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart {
	@Test
	public void start() throws Exception {
		LeasingBackend backend = LeasingBackend.start(0);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The manifest's launcher intent is used instead of a hand-built one, so this starts
			// the activity the launcher would start.
			launch.setData(Kiosk.setupLink(backend));
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
			Kiosk.answerLink(launch.getData(), DialogInterface.BUTTON_POSITIVE);
			View screen = activity.getWindow().getDecorView();
			// Native graphics mode makes drawing produce real pixels, and the size comes from the
			// decor view that setup() laid out for the 1280×800 dp landscape qualifiers.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File("target/kiosk-start.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Kiosk started against " + backend.getBaseUrl() + "; screen: " + file.getAbsolutePath());
			// Confirming the link must have stored a website URL on the back end.
			assertTrue(Kiosk.pref(R.string.key_default_website_url).startsWith(backend.getBaseUrl()));
		} finally {
			backend.stop();
		}
	}
}
