/*
 * Fills a link card's title, subtext and award row from a Link and forwards opening and quickview
 * requests to a LinkHelper. The link field is set only by updateView, so the header click and
 * quickview use whatever link was bound last and have none before the first bind. Read-state
 * styling applies only when subtextStyle is 0 and the mark-read preference is on: a read post gets
 * dimmed colors, the regular typeface and visited highlighting in both spanners.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.parser.SubTextBuilderLink;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.ThemeHelper;

public class LinkCardHelper {

    private final Activity activity;
    private final LinkHelper linkHelper;
    /**
     * Zero selects the default style with flair trimming and read-state dimming; any other value
     * gives fixed title and subtext colors.
     */
    private final int subtextStyle;
    
    private Link link;
    private TextView titleView;
    private TextView subtextView;
    private LinearLayout awardLayout;
    private View cardLayout;
    
    public LinkCardHelper(Activity activity, View view, LinkHelper linkHelper, int subtextStyle) {
        this.activity = activity;
        this.linkHelper = linkHelper;
        this.subtextStyle = subtextStyle;

        View headerContent = view.findViewById(R.id.headerContent);
        // The listener reads the link field at tap time, so it follows each rebind without being
        // re-registered.
        headerContent.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                linkHelper.onOpen(link);
            }
        });
        
        titleView = (TextView) view.findViewById(R.id.title);
        ThemeHelper.applyRobotoMedium(titleView);
        ThemeHelper.applyFontSize(titleView);
        
        subtextView = (TextView)view.findViewById(R.id.subtext);
        awardLayout= (LinearLayout) view.findViewById(R.id.award_layout);
        cardLayout = view.findViewById(R.id.card);

          ThemeHelper.applyRobotoMedium(subtextView);
          ThemeHelper.applyFontSize(subtextView);
    }
    
    public void updateView(Link link) {
        this.link = link;
        String linkFlair = link.link_flair_text;
        boolean alreadyRead = false;
        boolean highlightVisited = false;
        
        if (subtextStyle != 0) {
            titleView.setTextColor(ThemeHelper.getData(R.attr.textColor));
            subtextView.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor));
        } else {
            linkFlair = TitleSpanner.trimFlairText(linkFlair);
            if (Preferences.getMarkReadPost()) {
                boolean visited = link.visited != null && link.visited;
                // A post counts as read when the Link's own visited flag is true or LinksetManager
                // has its id recorded as read.
                alreadyRead = visited || (LinksetManager.isPostRead(link.id));
                if (alreadyRead) {
                    titleView.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor));
                    subtextView.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor));
                    highlightVisited = true;
                } else {
                    titleView.setTextColor(ThemeHelper.getData(R.attr.textColor));
                    subtextView.setTextColor(ThemeHelper.getData(R.attr.secondaryTextColor));
                }
            }
        }
        
        // Read posts use the regular typeface and all others the medium one, so a rebound view
        // loses the styling of the previous link.
        if (alreadyRead)
            ThemeHelper.applyRobotoRegular(titleView);
        else
            ThemeHelper.applyRobotoMedium(titleView);
        
        // A missing flair is passed as an empty string rather than null.
        String flairInput = linkFlair == null ? "" : linkFlair;
        CharSequence title = TitleSpanner.getSpannable(activity, link.title, flairInput, link.over_18, link.subreddit, false, highlightVisited, false);
        
        titleView.setText(title);
        
        // The subtext line height is passed along here and to the award display so both match the
        // subtext's sizing.
        CharSequence subtext = SubTextBuilderLink.getSubTitle(activity, link, subtextStyle, highlightVisited, false, subtextView.getLineHeight());
        
        subtextView.setText(subtext);

        AwardsActivity.Companion.displayAwards(activity,link.awardList,awardLayout,subtextView.getLineHeight(),alreadyRead);
    }
    
    public void highlightPost(boolean highlighted) {
        // A null check is needed because the card view is optional in the inflated layout.
        if (cardLayout != null)
            cardLayout.setSelected(highlighted);
    }
    
    /**
     * Opens the last bound link in quickview; call updateView first so the link is set.
     */
    public void quickview() {
        linkHelper.openLinkWithQuickview(link);
    }
}
