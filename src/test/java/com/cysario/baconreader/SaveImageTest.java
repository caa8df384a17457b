/*
 * Tests that save pictures to a folder the user picks in Settings, into a temporary folder that
 * stands for device storage. The folder is chosen through the document-tree picker, whose result
 * the test hands back itself. Saving starts from the browser's menu and the app's question; the
 * download is then taken from the started services and run through Robolectric, since started
 * services do not run by themselves. Results are checked on disk against the bytes the URL serves,
 * in the error notification, or as no download at all when the storage permission is denied.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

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
import java.util.List;

/** Job 18: the user picks a media folder in Settings; a post's picture and an imgur album are saved into it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", shadows = ShadowWebIconDatabase.class)
public class SaveImageTest {
	/**
	 * Fresh for each test; its root becomes the picked folder, so saved files land where the test
	 * reads them.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		Preferences.setQuickView(false);
	}

	/** Drawer → Settings → Other → "Image storage location", and the folder chosen in the system's picker. */
	private void pickFolderInSettings(Activity front) throws Exception {
		JobUi.tapRow((ListView) front.findViewById(R.id.drawerView), "Settings");
		// Built from the intent started for result, so the folder result can be handed back as the
		// system would.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(front).getNextStartedActivityForResult().intent).setup().get();
		JobUi.tapRow((ListView) settings.findViewById(R.id.listView), "Other");
		JobUi.idle();
		JobUi.tapRow((ListView) settings.findViewById(R.id.listview), "Image storage location");
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri folder = TestDocuments.pickedFolder(storage.getRoot());
		// The folder URI goes back as the result's data, as a document-tree picker answers.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
		JobUi.idle();
		assertEquals(folder, Preferences.getStorageUri());
		// The chosen folder must be stored, its permission persisted, and its path shown in the
		// row's summary.
		assertTrue(settings.getContentResolver().getPersistedUriPermissions().stream().anyMatch(p -> p.getUri().equals(folder)));
		List<String> rows = JobUi.rows((ListView) settings.findViewById(R.id.listview));
		assertTrue(rows.toString(), rows.contains("Image storage location / " + storage.getRoot().getAbsolutePath()));
		settings.finish();
	}

	/** The browser screen's "Save image", then "Save to device" in the app's question. */
	private static void saveToDevice(Activity browser) {
		shadowOf(browser).clickMenuItem(R.id.action_save);
		AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
		where.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		JobUi.idle();
	}

	/** Runs the download the app started, as the system runs an IntentService. */
	private static void runService(Activity from) {
		Intent download = nextDownload();
		assertNotNull("no download was started", download);
		// Runs the service on the download intent once, with start id 1.
		Robolectric.buildIntentService(SaveImageService.class, download).create().startCommand(0, 1);
	}

	/** The next download the app started, past the other services it starts or binds (the Play Store's billing). */
	private static Intent nextDownload() {
		Intent next;
		// Skips every other started service; a null result means no download was started.
		do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (next != null && (next.getComponent() == null || !SaveImageService.class.getName().equals(next.getComponent().getClassName())));
		return next;
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void postPictureAndImgurAlbumAreSaved() throws Exception {
		// Granted up front, so saving asks for nothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity front = JobUi.launch().get();
		pickFolderInSettings(front);
		JobUi.tapThumbnail(front, "Sunset over the bay");
		Activity browser = JobUi.next(front);
		saveToDevice(browser);
		runService(browser);
		// The file is named from the post title, "Sunset over the bay" giving
		// "sunset_over_the_bay.jpg".
		File picture = new File(storage.getRoot(), "sunset_over_the_bay.jpg");
		JobUi.waitFor(picture + " written", () -> picture.length() > 0);
		assertArrayEquals(served("https://i.imgur.com/sunset1.jpg"), Files.readAllBytes(picture.toPath()));

		// An album of two pictures; saving it asks for a folder name first.
		String album = GalleryTest.albumMadeElsewhere("Harbour walk", 2);
		Activity albumScreen = JobUi.open("https://imgur.com/a/" + album);
		saveToDevice(albumScreen);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edittext)).setText("Harbour walk");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobUi.idle();
		runService(albumScreen);
		File folder = new File(storage.getRoot(), "Harbour walk");
		// list() stays null until the folder exists, so both its presence and two non-empty files
		// are awaited.
		JobUi.waitFor("both pictures in " + folder, () -> folder.list() != null && folder.list().length == 2
				&& Arrays.stream(folder.listFiles()).allMatch(f -> f.length() > 0));
	}

	/** A picture its host answers 404 for: the save ends on the error notification, not on "Download completed". */
	@Test
	public void failedDownloadKeepsErrorNotification() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity front = JobUi.launch().get();
		pickFolderInSettings(front);
		Activity browser = JobUi.open("https://farm1.staticflickr.com/1/404_wrongsecret.jpg");
		saveToDevice(browser);
		runService(browser);
		// The notification under id 22 must end with the error title after the 404.
		Notification last = shadowOf(browser.getSystemService(NotificationManager.class)).getNotification(22);
		assertEquals("BaconReader can't download images", last.extras.getString(Notification.EXTRA_TITLE));
	}

	/** Saving without the storage permission: the app asks, the user says no, nothing is downloaded. */
	@Test
	public void deniedStoragePermissionSavesNothing() throws Exception {
		// Denied, so saving starts Dexter's permission screen instead of a download.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity front = JobUi.launch().get();
		JobUi.tapThumbnail(front, "My cat found the warmest spot");
		Activity browser = JobUi.next(front);
		saveToDevice(browser);

		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
		DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
		String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// The denial is answered with the request code and permissions Dexter asked for.
		dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_DENIED });
		JobUi.idle();

		// No SaveImageService was started.
		assertNull(nextDownload());
	}
}
