/*
 * A text span that opens a Link when tapped. Links whose domain starts with "self." are first
 * offered to LinkProcessor.handleCrosspost, and a handled crosspost stops there. Otherwise the
 * intent LinkProcessor builds for the URL is started only when it targets BrowserActivity, with
 * the Link attached as the "link" extra; intents for any other component are not started.
 */
package com.cysario.baconreader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cysario.baconreader.reddit.Link;

public class ClickableLinkSpan extends ClickableSpan {
    private final Link link;

    public ClickableLinkSpan(Link link)
    {
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent = new LinkProcessor(context, link.url).getIntent();

        if (link.domain != null && link.domain.startsWith("self.") &&
                LinkProcessor.handleCrosspost(context, link)) {
            return;
        }

        ComponentName browserActivity = new ComponentName(context, BrowserActivity.class);
        ComponentName componentName = intent.getComponent();

        // compareTo returns 0 only when both package and class match BrowserActivity.
        if (componentName != null && componentName.compareTo(browserActivity) == 0) {
            intent.putExtra("link", link);
            context.startActivity(intent);
        }
    }
}
