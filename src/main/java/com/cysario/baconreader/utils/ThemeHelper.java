/*
 * Caches theme-resolved colors, drawable resource ids and three Roboto typefaces in static fields,
 * so views can be styled without a Theme at hand. initForActivity fills these caches from an
 * activity's theme and must run before getData, getResourceId or the typeface helpers. Each call
 * re-reads the theme, so the most recent activity's theme wins, while the fonts load only once per
 * process. The font-size helpers scale text by the user's font-size preference relative to a
 * baseline of 16.
 */
package com.cysario.baconreader.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;

/**
 * Utility for getting values from themes
 */
public class ThemeHelper {
	/**
	 * Process-wide caches keyed by attribute id: the first holds resolved values such as colors,
	 * the second holds drawable or style resource ids. Re-running initForActivity overwrites
	 * existing entries.
	 */
	private static LongSparseArray<Integer> valuesData = new LongSparseArray<>(), resourses = new LongSparseArray<>();
	public static final String SANS_SERIF = "sans-serif";
	public static final String SANS_SERIF_LIGHT = "sans-serif-light";
	public static final String SANS_SERIF_MEDIUM = "sans-serif-medium";
	/**
	 * These stay null until initForActivity runs, so the apply helpers pass null to setTypeface if
	 * called earlier.
	 */
	private static Typeface robotoMedium = null, robotoLight = null, robotoRegular = null;

	public static void initForActivity(Activity ctx) {
		if (robotoLight == null)
			robotoLight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
		if (robotoMedium == null)
			robotoMedium = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Medium.ttf");
		if (robotoRegular == null)
			robotoRegular = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Regular.ttf");

		Resources.Theme theme = ctx.getTheme();
		// A single TypedValue is reused for every lookup. This works because storeData copies
		// value.data out before the next resolution.
		TypedValue value = new TypedValue();

		int[] data = {R.attr.textColor, R.attr.secondaryTextColor, R.attr.disabledTextColor, R.attr.linkColor, R.attr.upvoteColor,
				R.attr.downvoteColor, R.attr.dividerColor, R.attr.comment_highlight, R.attr.bgColor, R.attr.colorPrimaryDark,
				R.attr.flairBgColor, R.attr.nsfwColor, R.attr.comment_removed_bg, R.attr.link_youtube ,};
		for (int attr : data) {
			storeData(theme, value, attr);
		}

		int[] resourceIds = {R.attr.ic_account_round, R.attr.ic_close_round, R.attr.ic_remove_round, R.attr.ic_add_round,
		                     R.attr.ic_subreddit, R.attr.ic_mail, R.attr.ic_edit, R.attr.ic_add, R.attr.ic_controlbar_votedown, R.attr.ic_settings,
		                     R.attr.ic_help, R.attr.ic_controlbar_reply, R.attr.ic_controlbar_favorite, R.attr.ic_controlbar_favorite_active,
		                     R.attr.ic_controlbar_share,
		                     R.attr.ic_controlbar_voteup, R.attr.ic_controlbar_voteup_36dp, R.attr.ic_controlbar_votedown_36dp,
		                     R.attr.ic_controlbar_edit, R.attr.ic_controlbar_delete, R.attr.ic_controlbar_copy,
		                     R.attr.ic_controlbar_submitter, R.attr.ic_controlbar_report, R.attr.ic_controlbar_award, R.attr.ic_controlbar_comments, R.attr.ic_controlbar_hide,
		                     R.attr.ic_controlbar_subreddit, R.attr.ic_controlbar_exclude_from_all_popular, R.attr.bg_clickable_transparent,
		                     R.attr.ic_expand, R.attr.ic_collapse, R.attr.ic_controlbar_original_post,
		                     R.attr.ic_controlbar_link, R.attr.ic_controlbar_link, R.attr.ic_more_vert, R.attr.ic_top_apps, R.attr.ic_camera,
		                     R.attr.ic_gallery, R.attr.ic_draw, R.attr.formEditText, R.attr.linkColor, R.attr.imgur_thumb_background,
		                     R.attr.imgur_thumb_background_active,
		                        R.attr.ic_exo_sound_off,
		                        R.attr.ic_exo_sound_on,
		                        R.attr.ic_exo_pause, R.attr.ic_exo_play,
		                     R.attr.ic_lock_post, R.attr.ic_invite, R.attr.ic_preferences
		};
		for (int attr : resourceIds) {
			storeResourceId(theme, value, attr);
		}
	}

	private static void storeData(Resources.Theme theme, TypedValue value, int attr) {
		// Passing true for resolveRefs follows attribute references, so data ends up holding the
		// final value, such as a color int, rather than a reference id.
		theme.resolveAttribute(attr, value, true);
		valuesData.put(attr, value.data);
	}

	private static void storeResourceId(Resources.Theme theme, TypedValue value, int attr) {
		// A one-element attribute array is read at index 0, and 0 is the default when the theme
		// gives no resource. The array must be recycled only after the id has been read.
		TypedArray resource = theme.obtainStyledAttributes(new int[]{attr});
		int resourceId = resource.getResourceId(0, 0);
		resource.recycle();
		resourses.put(attr, resourceId);
	}

	/**
	 * Only attributes in the data list of initForActivity are stored. Any other id logs a warning.
	 */
	public static int getData(int attr) {
		Integer value = valuesData.get(attr);
		if (value == null) {
			Log.w("ThemeHelper", "value not stored: " + attr);
		}
		return value;
	}

	public static int getResourceId(int attr) {
		Integer value = resourses.get(attr);
		if (value == null) {
			Log.w("ThemeHelper", "resourse not stored: " + attr);
		}
		return value;
	}

	/**
	 * Gives the preference as a ratio to 16; for example, a font size of 20 gives 1.25.
	 */
	public static float getRelativeFontSize() {
		return Preferences.getFontSize() / 16.0f;
	}

	public static void applyFontSize(TextView view, float baseSize) {
		// The base size is in sp. For example, 14 with a preference of 20 gives 17.5sp.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSize * Preferences.getFontSize() / 16.0f);
	}

	public static void applyFontSize(TextView view) {
		// getTextSize returns pixels, so the result is set in PX. Each call multiplies the current
		// size again, so calling it twice on one view compounds the scaling.
		float baseSize = view.getTextSize();
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * Preferences.getFontSize() / 16.0f);
	}

	public static void applyRobotoRegular(TextView view) {
		view.setTypeface(robotoRegular);
	}

	public static void applyRobotoLight(TextView view) {
		view.setTypeface(robotoLight);
	}

	public static void applyRobotoMedium(TextView view) {
		view.setTypeface(robotoMedium);
	}

	/**
	 * Ids not found under v are skipped. Each view that is found is cast to TextView, so every id
	 * passed must name a TextView or one of its subclasses.
	 */
	public static void applyLightBunch(View v, int[] ids) {
		for (int id : ids) {
			if (v.findViewById(id) != null)
				ThemeHelper.applyRobotoLight((TextView) v.findViewById(id));
		}
	}

	public static void applyRegularBunch(View v, int[] ids) {
		for (int id : ids) {
			if (v.findViewById(id) != null)
				ThemeHelper.applyRobotoRegular((TextView) v.findViewById(id));
		}
	}

	public static void applyMediumBunch(View v, int[] ids) {
		for (int id : ids) {
			if (v.findViewById(id) != null)
				ThemeHelper.applyRobotoMedium((TextView) v.findViewById(id));
		}
	}

}
