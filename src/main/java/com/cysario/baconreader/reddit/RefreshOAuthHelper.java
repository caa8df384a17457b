package com.cysario.baconreader.reddit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.cysario.baconreader.OAuthActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.Utils;

/**
 * Asks the user to sign in again so that the session gets the permissions a call was refused.
 * Accepting opens the sign-in screen for the current user with request code 10203, which the
 * callers handle in onActivityResult; declining reaches the listener.
 */
public class RefreshOAuthHelper {
	private static final int REQUEST_OAUTH_REFRESH = 10203;

	public interface OAuthRefreshListener {
		void onCancel();
	}

	public static void openOAuthDialog(final Activity activity, int titleId, int messageId, final OAuthRefreshListener listener) {
		Utils.getAlertBuilder(activity)
				.setTitle(titleId)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, OAuthActivity.class);
						intent.putExtra(OAuthActivity.EXTRA_USERNAME, SessionManager.getUsername());
						activity.startActivityForResult(intent, REQUEST_OAUTH_REFRESH);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onCancel();
					}
				})
				.show();
	}
}
