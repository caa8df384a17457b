/*
 * Binds a placeholder row in a comment thread that stands for replies not yet loaded. updateView
 * either shows the flipper's second child when the item's state is 1 or builds a styled "load more
 * comments (n replies)" or "continue this thread" label. It then indents the row and colors its
 * depth indicator by level. Taps go to the MoreClickListener with a depth-limit flag, and
 * touch-downs keep an enclosing ViewPager from intercepting the gesture.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.R;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class MoreHolder {

	/**
	 * From this level on, the row reads "continue this thread" instead of showing a reply count.
	 */
	private static final int MAX_DEPTH = 10;

	private ViewFlipper flipper;
	private View indicator;
	private View commContainer;
	private TextView textView;
	private ThreadItem.MoreItem item;

	private MoreClickListener listener;

	public static View inflateView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_more, parent, false);
	}

	public MoreHolder(Activity activity, View view, MoreClickListener listener) {
		this.listener = listener;
		this.flipper = (ViewFlipper) view.findViewById(R.id.flipper);
		this.indicator = view.findViewById(R.id.indicator);
		this.commContainer = view.findViewById(R.id.commContainer);
		this.commContainer.setOnClickListener(clickListener);
		this.commContainer.setOnTouchListener(touchListener);
		this.textView = (TextView) view.findViewById(R.id.text);
		ThemeHelper.applyRobotoMedium(textView);
		ThemeHelper.applyFontSize(textView);

		this.flipper.setOnTouchListener(touchListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag is true only when the level equals MAX_DEPTH exactly.
			listener.onMoreClick(item, item.level == MAX_DEPTH);
		}
	};

	/**
	 * On touch-down, walks up the ancestors and asks the first ViewPager found not to intercept,
	 * so the gesture stays with the row. Returning false leaves the click to the normal path.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ViewParent parent = v.getParent();
				do {
					if (parent instanceof ViewPager) {
						((ViewPager) parent).requestDisallowInterceptTouchEvent(true);
						return false;
					}
					parent = parent.getParent();
				} while (parent != null);
			}
			return false;
		}
	};

	public void updateView(ThreadItem.MoreItem item) {
		this.item = item;

		if (item.state == 1) {
			flipper.setDisplayedChild(1);
		} else {
			flipper.setDisplayedChild(0);
			SpannableStringBuilder moreBuilder = new SpannableStringBuilder();
			int loadStringEnd = 0;
			// Example: level 3 with count 1 gives "load more comments (1 reply)". Only the text up
			// to loadStringEnd, the first 18 characters, gets bold, link color and underline.
			if (item.level < MAX_DEPTH) {
				moreBuilder.append("load more comments");
				loadStringEnd = moreBuilder.length();
				moreBuilder.append(" (" + item.more.count + (item.more.count == 1 ? " reply)" : " replies)"));
			} else {
				moreBuilder.append("continue this thread");
				loadStringEnd = moreBuilder.length();
			}
			moreBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, loadStringEnd, 0);
			moreBuilder.setSpan(new ForegroundColorSpan(ThemeHelper.getData(R.attr.linkColor)), 0, loadStringEnd, 0);
			moreBuilder.setSpan(new UnderlineSpan(), 0, loadStringEnd, 0);
			textView.setText(moreBuilder);
		}

		// The indent is 7 dp for each level past the first: levels 0 and 1 get none, and level 3
		// gets 14 dp.
		int padding = Utils.dpToPx(7) * (item.level == 0 ? 0 : item.level - 1);
		commContainer.setPadding(padding, 0, 0, 0);
		indicator.setVisibility(item.level == 0 ? View.GONE : View.VISIBLE);
		// The bounds check skips coloring for levels outside the palette, so the indicator keeps
		// whatever color it already had.
		if (item.level >= 0 && item.level < CommentHolder.COLORS.length) {
			indicator.setBackgroundColor(CommentHolder.COLORS[item.level]);
		}
	}

	public interface MoreClickListener {
		public abstract void onMoreClick(ThreadItem.MoreItem item, boolean hasMaxDepth);
	}
}
