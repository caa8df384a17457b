package com.cysario.baconreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.cysario.baconreader.imageutils.SaveImageService;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 18: a post's picture and an imgur album are saved into the folder the user picked for media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class SaveImageTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		Preferences.setStorageUri(TestDocuments.pickedFolder(storage.getRoot()));
		Preferences.setQuickView(false);
	}

	/** The browser screen's "Save image", then "Save to device" in the app's question. */
	private static void saveToDevice(Activity browser) {
		shadowOf(browser).clickMenuItem(R.id.action_save);
		AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
		where.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MediaUi.idle();
	}

	/** Runs the download the app started, as the system runs an IntentService. */
	private static void runService(Activity from) {
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SaveImageService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildIntentService(SaveImageService.class, download).create().startCommand(0, 1);
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void postPictureAndImgurAlbumAreSaved() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity front = MediaUi.launch();
		MediaUi.tapThumbnail(front, "Sunset over the bay");
		Activity browser = MediaUi.next(front);
		saveToDevice(browser);
		runService(browser);
		File picture = new File(storage.getRoot(), "sunset_over_the_bay.jpg");
		MediaUi.waitFor(picture + " written", () -> picture.length() > 0);
		assertArrayEquals(served("https://i.imgur.com/sunset1.jpg"), Files.readAllBytes(picture.toPath()));

		String album = GalleryTest.albumMadeElsewhere("Harbour walk", 2);
		Activity albumScreen = MediaUi.open("https://imgur.com/a/" + album);
		saveToDevice(albumScreen);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edittext)).setText("Harbour walk");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MediaUi.idle();
		runService(albumScreen);
		File folder = new File(storage.getRoot(), "Harbour walk");
		MediaUi.waitFor("both pictures in " + folder, () -> folder.list() != null && folder.list().length == 2
				&& Arrays.stream(folder.listFiles()).allMatch(f -> f.length() > 0));
	}

	/** Saving without the storage permission: the app asks, the user says no, nothing is downloaded. */
	@Test
	public void deniedStoragePermissionSavesNothing() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity front = MediaUi.launch();
		MediaUi.tapThumbnail(front, "My cat found the warmest spot");
		Activity browser = MediaUi.next(front);
		saveToDevice(browser);

		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
		DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
		String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_DENIED });
		MediaUi.idle();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(0, storage.getRoot().list().length);
	}
}
