/*
 * A TextView that handles taps on ClickableSpans itself instead of relying on a movement method.
 * On ACTION_DOWN it finds the span under the finger, remembers it and gives it a translucent gray
 * background. On ACTION_UP it lets the OnSpanClickListener claim the tap or else calls the span's
 * onClick. Both UP and CANCEL then remove the highlight and forget the span. Touches that miss a
 * span return false and go to the normal TextView handling.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysario.baconreader.utils.ThemeHelper;

public class ClickableTextView extends TextView {
    /**
     * The span pressed on the last ACTION_DOWN; non-null only between that down and the following
     * up or cancel.
     */
    private ClickableSpan clicked;
    /**
     * The default listener never claims a tap, so the span's own onClick runs unless a listener is
     * set.
     */
    private OnSpanClickListener spanClickListener = new OnSpanClickListener() {
        @Override
        public boolean onSpanClick(View textView, ClickableSpan span) {
            return false;
        }
    };

    public ClickableTextView(Context context) {
        super(context);
        init();
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
    }

    public void setOnSpanClickListener(OnSpanClickListener spanClickListener)
    {
        this.spanClickListener = spanClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleTouch(event))
            return true;

        return super.onTouchEvent(event);
    }

    private boolean handleTouch(MotionEvent event)
    {
        CharSequence charSequence = getText();
        // A spannable copy of the current text; highlight changes only appear once it is passed
        // back to setText.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(charSequence);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Touch coordinates are turned into layout coordinates by removing padding and
                // adding the scroll offset, so lines and offsets match what is drawn.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // getOffsetForHorizontal clamps to the last character, so without this check a tap
                // in the blank space right of a link ending a line would still hit it.
                if (x > layout.getLineMax(line))
                    return false;

                ClickableSpan[] clickableSpans = spannable.getSpans(off, off, ClickableSpan.class);

                if (clickableSpans.length == 0)
                    return false;

                // When spans overlap at the offset, only the first one returned is used.
                clicked = clickableSpans[0];

                spannable.setSpan(
                        new TextSelectionSpan(0x30808080),
                        spannable.getSpanStart(clicked),
                        spannable.getSpanEnd(clicked), 0);

                setText(spannable);

                // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (clicked != null) {
                    // A listener that returns true handles the tap itself and the span's onClick
                    // is skipped.
                    if (!spanClickListener.onSpanClick(this, clicked))
                        clicked.onClick(this);
                }
            }
            // falls through to clear the selection

            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no span pressed is left for the normal TextView handling.
                if (clicked == null) {
                    return false;
                }

                // The highlight is looked up only inside the pressed span's range, and only the
                // first match is removed.
                TextSelectionSpan[] spans = spannable.getSpans(
                        spannable.getSpanStart(clicked),
                        spannable.getSpanEnd(clicked),
                        TextSelectionSpan.class);

                if (spans.length != 0) {
                    spannable.removeSpan(spans[0]);
                    setText(spannable);
                }

                clicked = null;

                return true;

        }

        // Other actions, such as moves, are not consumed and go to super.onTouchEvent.
        return false;
    }

    /**
     * Return true from onSpanClick to take over the tap; false lets the span's own onClick run.
     */
    public static interface OnSpanClickListener
    {
        boolean onSpanClick(View textView, ClickableSpan span);
    }

    private static class TextSelectionSpan extends BackgroundColorSpan
    {
        public TextSelectionSpan(int color) {
            super(color);
        }
    }
}
