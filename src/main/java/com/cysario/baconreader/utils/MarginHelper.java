package com.cysario.baconreader.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cysario.baconreader.Preferences;

/**
 * Margin rules shared by the list rows. A row keeps a gap on each side that has no vote area or
 * thumbnail next to its text, so the text never touches the screen edge.
 */
public class MarginHelper {

	private static final int SIDE_GAP = Utils.dpToPx(12);
	private static final int CARD_GAP = Utils.dpToPx(8);
	private static final int TABLET_GAP = Utils.dpToPx(32);

	/**
	 * The vote area sits on the hand side (left in left-handed mode), the thumbnail on the other.
	 */
	public static void linkHolder(RelativeLayout postLayout, boolean showThumbnail, boolean showVoteArea) {
		if (!(postLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) postLayout.getLayoutParams();
		int voteSide = showVoteArea ? 0 : SIDE_GAP;
		int thumbnailSide = showThumbnail ? 0 : SIDE_GAP;
		if (Preferences.getLeftHandedMode()) {
			lp.setMargins(voteSide, lp.topMargin, thumbnailSide, lp.bottomMargin);
		} else {
			lp.setMargins(thumbnailSide, lp.topMargin, voteSide, lp.bottomMargin);
		}
		postLayout.setLayoutParams(lp);
	}

	/**
	 * Comments in a thread use the full width (their indent is added per depth); elsewhere, as in
	 * a profile, they are inset like cards.
	 */
	public static void commentHolder(View commContainer, boolean inThread) {
		if (!(commContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) commContainer.getLayoutParams();
		int side = inThread ? 0 : CARD_GAP;
		lp.setMargins(side, lp.topMargin, side, lp.bottomMargin);
		commContainer.setLayoutParams(lp);
	}

	/**
	 * The profile header is a list header (no margins), so it is inset with padding in the tablet
	 * design.
	 */
	public static void profileOverviewPage(Activity activity, View header) {
		if (activity == null || header == null) return;

		int side = Utils.showTabletDesign(activity) ? TABLET_GAP : 0;
		header.setPadding(side, header.getPaddingTop(), side, header.getPaddingBottom());
	}
}
