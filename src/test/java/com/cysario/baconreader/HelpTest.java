/*
 * Covers the help and support paths reached from the front page's drawer: the share chooser, the
 * help list's external links (each fetched to check that the address serves a page), the
 * diagnostics log mail, the what's-new dialog with the consent update, the app wall web page, and
 * the review prompt. Preference values that a test changes are saved in fresh and restored in
 * reset, because they persist across tests.
 */
package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.cysario.baconreader.consents.ConsentManager;
import com.cysario.baconreader.utils.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 24: help and its links, the logs prompt, sharing the app, the app wall, what's new, consent and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private Context context;
	/**
	 * The values held before the test, which reset restores.
	 */
	private boolean whatsNewShown, reviewVisible;

	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
		context = RuntimeEnvironment.getApplication();
		whatsNewShown = Preferences.getWhatsNewDialogShown();
		reviewVisible = Preferences.getReviewVisible();
	}

	@After
	public void reset() {
		// Preferences keeps the first test's context, so its values outlive the test: put back what was changed
		BaconReader.diagnostics = false;
		Preferences.setWhatsNewDialogShown(whatsNewShown);
		Preferences.setReviewVisible(reviewVisible);
		// Zeroes the session time, undoing the hour the review test sets.
		Preferences.setTimeSessionTotal(0);
	}

	/** The page the stand-in serves at a link's address. */
	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The URL serves as the assertion message, so a failure names the link that broke.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the same front activity, so the caller can read the activity that the row started
	 * from it.
	 */
	private static Activity drawer(Activity front, String item) {
		JobUi.tapRow((ListView) front.findViewById(R.id.drawerView), item);
		return front;
	}

	@Test
	public void helpLinksLogsPromptAndSharing() throws Exception {
		Activity front = JobUi.launch().get();
		Intent share = shadowOf(drawer(front, "Refer a friend")).getNextStartedActivity();
		// Sharing goes through a chooser that wraps the actual ACTION_SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(context.getString(R.string.share_baconreader_text), send.getStringExtra(Intent.EXTRA_TEXT));

		// Robolectric records the started intent without launching it, so the help screen is built
		// from that intent here.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf(drawer(front, "Help & support")).getNextStartedActivity()).setup().get();
		ListView list = help.findViewById(R.id.listView);
		assertTrue(JobUi.rows(list).contains("Ad Choices")); // not pro
		String[][] links = { { "BaconReader FAQs", "https://support.example/forums/faq" },
				{ "Privacy policy", "https://app.example/privacy" },
				{ "Terms of service", "https://company.example/solutions/terms" },
				{ "About CysaRio", "https://company.example/solutions/about" } };
		for (String[] link : links) {
			JobUi.tapRow(list, link[0]);
			Intent view = shadowOf(help).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[1], view.getDataString());
			// The expected title is the address's last path segment; for the FAQ link that is
			// "faq", so the page must contain <title>faq</title>.
			assertTrue(fetch(link[1]).contains("<title>" + link[1].substring(link[1].lastIndexOf('/') + 1) + "</title>"));
		}

		// three long presses on the version turn diagnostics on, which offers "Send Logs"
		View version = help.findViewById(R.id.version);
		for (int i = 0; i < 3; i++) version.performLongClick();
		JobUi.tapRow(list, "Send Logs");
		// The latest dialog is the logs prompt, and its edit field takes the user's description of
		// the problem.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.edit)).setText("The list does not load");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the intent it polled, since
		// getNextStartedActivity consumes each intent as it returns it.
		Intent[] mail = { null };
		JobUi.waitFor("the feedback mail", 20, () -> (mail[0] = shadowOf(help).getNextStartedActivity()) != null);
		// The started intent is a chooser, so the mail's subject, text and attachment are read
		// from the intent it wraps.
		Intent feedback = mail[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("BaconReader Log Report", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = feedback.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("The list does not load") && !body.contains("PRO USER"));
		// The log file is attached through a content URI under the app's file provider authority.
		assertTrue(feedback.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.cysario.baconreader.fileprovider/"));
	}

	@Test
	public void whatsNewAndConsent() throws Exception {
		Preferences.setWhatsNewDialogShown(false);
		ConsentManager.Companion.getInstance().saveConsentUpdateStatus(context, false); // as on a new install
		// The store is fetched before launch so that the wait below can poll it for the flag the
		// consent update sets.
		KeyValueStore store = KeyValueStore.getInstance(context);
		Activity front = JobUi.launch().get();

		AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(whatsNew.isShowing());
		assertEquals("FINAL RELEASE ANNOUNCEMENT!", shadowOf(whatsNew).getTitle().toString());
		// Accepting the dialog marks it as shown; the looper is idled so that the click's handling
		// runs before the check.
		whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Preferences.getWhatsNewDialogShown());

		// the front page sent the consent record to the stand-in consent service, which answered an update (201)
		JobUi.waitFor("the consent update", 20, () -> store.getBoolean("isCmpUpdated", false));
		assertFalse(ConsentManager.Companion.getInstance().getConsentOptOutStatus(context));
		// The stored advertising id must equal the one the shadow client reports.
		assertEquals(ShadowAdvertisingIdClient.ID, store.getString("GAID", null)); // the device's advertising id
	}

	@Test
	public void topAppsWallIsServed() throws Exception {
		Activity front = JobUi.launch().get();
		V8WebActivity wall = Robolectric.buildActivity(V8WebActivity.class,
				shadowOf(drawer(front, "Top apps")).getNextStartedActivity()).setup().get();
		// The URL is read from the WebView shadow, which records the last address loaded.
		String url = shadowOf((WebView) wall.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("https://v8appwall.milelix.com/?appID=YOUR_APP_ID", url);
		// The fetched page must mention its own host, which confirms that the wall address is
		// served.
		assertTrue(fetch(url).contains("v8appwall.milelix.com"));
	}

	@Test
	public void reviewPromptAfterAnHourOfUse() throws Exception {
		JobUi.launch(); // the first start after an install or update never prompts
		Preferences.setReviewVisible(true);
		// 61 * 60 * 1000 = 3,660,000 ms, which is 61 minutes, just past the hour of use that the
		// prompt needs.
		Preferences.setTimeSessionTotal(61 * 60 * 1000L);
		Activity front = JobUi.launch().get();
		// the prompt opens a second after the screen resumes
		JobUi.waitFor("the review prompt", 5, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
		// The prompt's choices are a list inside the dialog.
		ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		assertEquals("[I love it!, Needs work, Maybe later, No thanks]", JobUi.rows(choices).toString());
		// Showing the prompt has already cleared the review flag, so it does not appear again.
		assertFalse(Preferences.getReviewVisible());
		choices.getAdapter().getView(1, null, choices).performClick(); // "Needs work"
		// "Needs work" starts a chooser, and the check reads the mail that the chooser wraps.
		Intent mail = shadowOf(front).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("PRO USER"));
	}
}
