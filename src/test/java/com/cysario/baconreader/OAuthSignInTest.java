package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.RedditOAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 19: sign in from the drawer through OAuthActivity, add a second account, switch back, log out. */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {

	@Before
	public void noAccounts() throws Exception {
		TaskResult.freshTasks();
		Context context = RuntimeEnvironment.getApplication();
		for (String name : new ArrayList<>(SessionManager.getNames())) SessionManager.removeSession(context, name);
	}

	/**
	 * The sign-in screen from the drawer row. Robolectric's WebView loads no page, so the test sends the authorize
	 * form as the page would and hands the redirect to the screen's web view client, as the WebView does.
	 */
	private static void signInFromDrawer(Activity front, String drawerRow, String user, String password) throws Exception {
		JobUi.tapDrawer(front, drawerRow);
		ShadowActivity.IntentForResult request = shadowOf(front).getNextStartedActivityForResult();
		assertEquals(OAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, request.intent).setup().get();
		WebView web = oauth.findViewById(R.id.webView);
		assertEquals(RedditOAuth.getAuthorizeUrl(), shadowOf(web).getLastLoadedUrl());

		String redirect = SignIn.authorize(user, password);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		// the "Logging in" progress can't be cancelled while the token is fetched
		oauth.getSupportFragmentManager().executePendingTransactions();
		DialogFragment progress = (DialogFragment) oauth.getSupportFragmentManager().findFragmentByTag("PROGRESSDIALOG");
		assertFalse(shadowOf(progress.getDialog()).isCancelable());
		JobUi.waitFor("the token", oauth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		shadowOf(front).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void signInSwitchAccountAndLogOut() throws Exception {
		Activity front = JobUi.launch().get();
		assertTrue(JobUi.drawerShows(front, "Add account"));
		assertFalse(JobUi.drawerShows(front, "Inbox"));

		signInFromDrawer(front, "Add account", "alice", "alice-pass");
		JobUi.waitFor("alice in the drawer", () -> JobUi.drawerShows(front, "alice"));
		assertEquals("alice", SessionManager.getUsername());
		assertTrue(JobUi.drawerShows(front, "Inbox"));

		// a second account: the header opens the account list, which has "Add account"
		JobUi.tapDrawer(front, "alice");
		signInFromDrawer(front, "Add account", "bob", "bob-pass");
		JobUi.waitFor("bob in the drawer", () -> "bob".equals(SessionManager.getUsername()) && JobUi.drawerShows(front, "bob"));

		// switch back to alice from the account list (her stored refresh token)
		JobUi.tapDrawer(front, "bob");
		assertTrue(JobUi.drawerShows(front, "alice"));
		JobUi.tapDrawer(front, "alice");
		JobUi.waitFor("alice again", () -> "alice".equals(SessionManager.getUsername()) && !JobUi.drawerShows(front, "bob"));

		// log out
		JobUi.tapDrawer(front, "alice");
		JobUi.tapDrawer(front, "Log out");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobUi.waitFor("logged out", () -> JobUi.drawerShows(front, "Logged out"));
		assertFalse(SessionManager.hasCurrent());
		assertFalse(JobUi.drawerShows(front, "Inbox"));
	}
}
