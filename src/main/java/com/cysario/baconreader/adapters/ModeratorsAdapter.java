/*
 * Lists a subreddit's moderator names, one row each. A tap on a name opens that user's profile,
 * and a tap on the message icon opens a compose screen addressed to them. Rows are recycled
 * through a Holder stored in each view's tag.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.baconreader.ComposeMessageActivity;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.ArrayList;

public class ModeratorsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> moderatorsList;

    public ModeratorsAdapter(Context context, ArrayList<String> moderatorsList) {
        this.context = context;
        this.moderatorsList = moderatorsList;
    }

    @Override
    public int getCount() {
        return moderatorsList.size();
    }

    @Override
    public String getItem(int position) {
        return moderatorsList.get(position);
    }

    /**
     * Positions double as ids, so an id stays tied to a name only while the list is unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        View result = convertView;
        // A new row is inflated without a parent and keeps its Holder in the tag; recycled rows
        // reuse the Holder from the tag.
        if (result == null) {
            result = LayoutInflater.from(context).inflate(R.layout.subreddit_moderator, null);
            holder = new Holder(result);
            result.setTag(holder);
        } else {
            holder = (Holder) result.getTag();
        }

        holder.moderator.setText(getItem(position));

        // Both listeners are set again on every bind so they capture the current position rather
        // than the one the recycled row was first built for. Each passes the name under the "user"
        // extra.
        holder.sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendMsg = new Intent(context, ComposeMessageActivity.class);
                sendMsg.putExtra("user", getItem(position));
                context.startActivity(sendMsg);
            }
        });

        holder.moderator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewModerator = new Intent(context, ProfileActivity.class);
                viewModerator.putExtra("user", getItem(position));
                context.startActivity(viewModerator);
            }
        });

        return result;
    }

    private class Holder {
        public ImageView sendMessage;
        public TextView moderator;

        public Holder(View v) {
            sendMessage = (ImageView) v.findViewById(R.id.send_message);
            moderator = (TextView) v.findViewById(R.id.moderator);
            // The message icon is hidden when no session exists, but this is checked only when the
            // row is first created.
            if (!SessionManager.hasCurrent())
                sendMessage.setVisibility(View.GONE);
            ThemeHelper.applyRobotoMedium(moderator);
            ThemeHelper.applyFontSize(moderator);
        }
    }
}
