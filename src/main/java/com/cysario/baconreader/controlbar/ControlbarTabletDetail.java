/*
 * Tablet detail bar built on ControlbarBase. It has three buttons and a styled points text that
 * shows the link's score. Reply, title toggle and fullscreen are hidden from the more menu.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.utils.ThemeHelper;

public class ControlbarTabletDetail extends ControlbarBase {

	private TextView pointsView;

	public ControlbarTabletDetail(Activity activity, LinearLayout buttonsHolder, LinkHelper linkHelper, boolean isLoggedIn) {
		super(activity, buttonsHolder, linkHelper, isLoggedIn);
	}

	@Override
	protected void onDrawBar() {
		// onUpdateBar writes to pointsView, so onDrawBar must run before it.
		pointsView = (TextView)view.findViewById(R.id.points);
		ThemeHelper.applyRobotoLight(pointsView);
		ThemeHelper.applyFontSize(pointsView);
	}

	@Override
	protected void onPostCreateMenu() {
		// Flair stays available only to logged-in authors and moderators.
		morePopup.getMenu().findItem(R.id.action_flair).setVisible(isLoggedIn && (isAuthor || isMod));
		morePopup.getMenu().findItem(R.id.action_reply).setVisible(false);
		morePopup.getMenu().findItem(R.id.action_toggletitle).setVisible(false);
		morePopup.getMenu().findItem(R.id.action_fullscreen).setVisible(false);
	}

	@Override
	protected void onUpdateBar() {
		pointsView.setText(String.valueOf(link.score));
	}

	@Override
	protected int getButtonsCount() {
		return 3;
	}

	@Override
	protected boolean useWideButtons() {
		return false;
	}

}
