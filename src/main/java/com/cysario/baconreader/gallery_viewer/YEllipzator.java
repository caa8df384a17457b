/*
 * Shortens a TextView's text to a line limit, adds a more view that expands it, and turns web URLs
 * in the shown text into clickable spans. execute sets the raw text, then waits for one global
 * layout pass, because the view's width and line layout are needed to measure and cut the text.
 * The height check uses StaticLayout with the view's width and text size. After truncation or
 * expansion, makeUrls rebuilds the text as a Spannable. URL clicks, expansion and each finished
 * span are reported to the optional OnMoreListener.
 */
package com.cysario.baconreader.gallery_viewer;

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
    public int maxLines = 3;
    private final TextView textView;
    private final View moreView;
    private OnMoreListener listener = null;
    private String originalText;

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
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void execute(String text) {
        originalText = text;
        textView.scrollTo(0, 0);
        textView.setText(text);
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineEnd = -1;
                boolean ellipsis = calcHeight(originalText) > calcMaxHeight();

                // If the layout is missing or the line index fails, the full text stays and
                // the more view is hidden.
                try {
                    // lineEnd is the character offset after line maxLines - 1 in the view's
                    // current layout; for maxLines 3, that is the end of the third line.
                    if (ellipsis)
                        lineEnd = textView.getLayout().getLineEnd(maxLines - 1);
                } catch (Exception ex) {
                    ellipsis = false;
                }

                moreView.setVisibility(ellipsis ? View.VISIBLE : View.GONE);
                if (ellipsis) {
                    // Keeps the total length at lineEnd: for lineEnd 120, the first 117 characters
                    // are kept and three dots are appended.
                    String truncated = originalText.substring(0, lineEnd - 3) + "...";
                    makeUrls(truncated);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makeUrls(originalText);
                            moreView.setVisibility(View.GONE);
                            if (listener != null) listener.onMoreDisplayed();
                        }
                    });
                } else {
                    makeUrls(originalText);
                }

                // Removing the listener makes the check run once per execute call.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private int calcMaxHeight() {
        // The string starts with a newline, so for maxLines 3 it lays out four lines: one empty
        // line and three lines of Test.
        String aligned = "";
        for (int i = 0; i < maxLines; i++) aligned += "\nTest";

        return calcHeight(aligned);
    }

    private int calcHeight(String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textView.getTextSize());
        StaticLayout sl = new StaticLayout(text, textPaint, textView.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        return sl.getHeight();
    }

    private void makeUrls(String text) {
        Spannable span = Spannable.Factory.getInstance().newSpannable(text);
        String regex = "(http|ftp|https)://([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        List<String> links = new ArrayList<>();

        Matcher matcher = pattern.matcher(text);
        String url;
        while (matcher.find()) {
            url = matcher.group();
            // Each distinct URL is handled once. The inner loop then spans every occurrence of
            // that exact string, wherever it appears in the text.
            if (links.contains(url)) continue;

            links.add(url);
            int index = 0;
            while (index >= 0) {
                index = text.indexOf(url, index);
                if (index < 0) break;

                span.setSpan(new ClickableUrlSpan(url), index, url.length() + index, 0);
                index += url.length();
            }
        }

        // The listener sees the span before it is set on the view.
        if (listener != null) listener.onSpanTextReady(span);
        textView.setText(span);
    }

    /**
     * Forwards taps to the listener; with no listener, a tap does nothing.
     */
    private class ClickableUrlSpan extends ClickableSpan {
        private final String url;

        private ClickableUrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onUrlClick(url);
        }
    }

    public interface OnMoreListener {
        public void onUrlClick(String url);

        public void onMoreDisplayed();

        public void onSpanTextReady(Spannable text);
    }
}
