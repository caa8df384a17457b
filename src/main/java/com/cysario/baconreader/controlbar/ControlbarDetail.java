/*
 * Detail-screen bar built on ControlbarBase: when logged in, upvote and downvote buttons are drawn
 * first, and the remaining button slots shrink to match.
 */
package com.cysario.baconreader.controlbar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.baconreader.PermissionsHelper;
import com.cysario.baconreader.R;
import com.cysario.baconreader.adapters.LinkHelper;

public class ControlbarDetail extends ControlbarBase {

	/**
	 * Child count of cardButtons after onDrawBar, so getButtonsCount leaves room for the views
	 * drawn there.
	 */
	private int reserved = 0;

	public ControlbarDetail(Activity activity, LinearLayout buttonsHolder, LinkHelper linkHelper, boolean isLoggedIn) {
		super(activity, buttonsHolder, linkHelper, isLoggedIn);
	}

	@Override
	protected void onDrawBar() {
		cardButtons.removeAllViews();

		if (isLoggedIn) {
			View upvoteButton = createButton(R.drawable.ic_ab_upvote_white_36dp, 0, R.id.upvote_left);
			upvoteButton.setOnClickListener(this);

			View downvoteButton = createButton(R.drawable.ic_ab_downvote_white_36dp, 0, R.id.downvote_left);
			downvoteButton.setOnClickListener(this);
		}

		reserved = cardButtons.getChildCount();
	}

	@Override
	protected void onPostCreateMenu() {
		// The flair permission status is refreshed when it is not yet known.
		if (PermissionsHelper.PERM_STATUS_FLAIR == null)
			PermissionsHelper.refresh();

		morePopup.getMenu().findItem(R.id.action_flair).setVisible(isLoggedIn && (isAuthor || isMod));
		morePopup.getMenu().findItem(R.id.action_give_gold).setVisible(isLoggedIn && !isAuthor);
		morePopup.getMenu().findItem(R.id.action_view_awards);
		morePopup.getMenu().findItem(R.id.action_reply).setVisible(isLoggedIn);
	}

	@Override
	protected int getButtonsCount() {
		// Example: if onDrawBar leaves two children, two of the four slots remain; with none, all
		// four do.
		return 4 - reserved;
	}

	@Override
	public void onClick(View view) {
		// Vote clicks are handled here and redraw the bar; any other id goes to the base class.
		switch (view.getId()) {
			case R.id.upvote_left:
				linkHelper.onUp(link);
				updateBar(link);
				break;
			case R.id.downvote_left:
				linkHelper.onDown(link);
				updateBar(link);
				break;
			default:
				super.onClick(view);
				break;
		}
	}

	@Override
	protected boolean useWideButtons() {
		return true;
	}
}
