/*
 * Shows text in a TextView cut to maxLines with a trailing "...", plus a separate more view that
 * restores the full text when clicked. Truncation is decided after layout by comparing the
 * measured height of the text with that of a maxLines sample. Both the cut and the full text get
 * clickable spans over their URLs. An optional listener hears when the full text is shown,
 * receives each spanned text, and handles URL clicks.
 */
package com.cysario.baconreader.imgur_gallery_viewer;

import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YEllipzator {

    private final TextView textView;
    private final View moreView;

    public int maxLines = 3;
    private String originalText;

    private OnMoreListener listener = null;

    public YEllipzator(TextView textView, View moreView) {
        this.textView = textView;
        this.moreView = moreView;
        onCreate();
    }

    public YEllipzator(TextView textView, View moreView, OnMoreListener listener) {
        this.textView = textView;
        this.moreView = moreView;
        this.listener = listener;
        onCreate();
    }

    private void onCreate() {
        // Needed so the ClickableUrlSpan links respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void execute(String text) {
        originalText = text;
        textView.scrollTo(0, 0);
        textView.setText(text);
        // Measurement waits for a layout pass because calcHeight uses the view's width, which is
        // not known until layout.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int textHeight = calcHeight(originalText);
                int maxHeight = calcMaxHeight();
                boolean hasMore = textHeight > maxHeight;
                moreView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                if (hasMore) {
                    // Cuts at the end of the last visible line and replaces its final three
                    // characters with "...", so the text keeps the same length.
                    int end = textView.getLayout().getLineEnd(maxLines - 1);
                    String updatedText = originalText.substring(0, end - 3) + "...";
                    makeUrls(updatedText);

                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            makeUrls(originalText);
                            moreView.setVisibility(View.GONE);
                            if (listener != null)
                                listener.onMoreDisplayed();
                        }
                    });
                }
                // Removed after the first call, so each execute measures once rather than on every
                // later layout.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private int calcMaxHeight() {
        // Builds one "\nTest" per line: maxLines 3 gives "\nTest\nTest\nTest", measured with the
        // same paint as the text.
        String test = "";
        for (int i = 0; i < maxLines; i++) {
            test += "\nTest";
        }
        return calcHeight(test);
    }

    private int calcHeight(String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textView.getTextSize());
        int width = textView.getWidth();
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        float spacingMultiplier = 1;
        float spacingAddition = 0;
        boolean includePadding = false;

        // Uses the view's text size and width with no extra spacing or padding, so the heights of
        // the text and the sample can be compared.
        StaticLayout layout = new StaticLayout(text, textPaint, width, alignment, spacingMultiplier, spacingAddition, includePadding);
        return layout.getHeight();
    }

    interface OnMoreListener {
        void onMoreDisplayed();
        void onSpanTextReady(Spannable span);
        void onUrlClick(String url);
    }

    private void makeUrls(String text) {
        Spannable span = Spannable.Factory.getInstance().newSpannable(text);
        Pattern urlPattern = Pattern.compile("(http|ftp|https)://([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        List<String> parsedLinks = new ArrayList<>();
        Matcher matcher = urlPattern.matcher(text);

        while (matcher.find()) {
            String url = matcher.group();
            // Handles each distinct URL once; the inner loop then spans every occurrence of it in
            // the text, stepping past each match.
            if (!parsedLinks.contains(url)) {
                parsedLinks.add(url);
                for (int position = 0; position >= 0; position += url.length()) {
                    position = text.indexOf(url, position);
                    if (position < 0)
                        break;

                    span.setSpan(new ClickableUrlSpan(url), position, position + url.length(), 0);
                }
            }
        }

        // The listener gets the spanned text before it is set on the view.
        if (listener != null) {
            listener.onSpanTextReady(span);
        }

        textView.setText(span);
    }

    private class ClickableUrlSpan extends ClickableSpan {

        private final String url;

        private ClickableUrlSpan(String url) {
            this.url = url;
        }

        /**
         * Taps do nothing when there is no listener.
         */
        @Override public void onClick(View v) {
            if (listener != null) {
                listener.onUrlClick(url);
            }
        }
    }
}
