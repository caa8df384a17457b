/*
 * Counts how long the app is in the foreground across sessions and, once that total reaches a
 * limit, shows a four-choice rating dialog on Google-distributed builds. The single instance
 * relies on each activity calling onResume and onPause. onResume keeps the activity, loads the
 * stored total and checks whether to prompt. onPause adds the time since resume, saves it and
 * releases the activity. The dialog's rows come from ReviewAdapter, and a click is routed by the
 * view id that ViewHolder stamps on each row.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.utils.Distribution;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;

public class Review {
    /**
     * Shared instance, created lazily by instance() and kept for the life of the process.
     */
    private static Review self;
    private static boolean DEBUG = false;

    public static final String TAG = "review";
    /**
     * Milliseconds of total foreground time needed before the prompt: 60 * 60 * 1000 = 3,600,000.
     */
    private long timeLimitForReview = 60 * 60 * 1000; // 60 min.

    private AlertDialog dialog;
    private Activity activity;

    /**
     * Total foreground milliseconds over all sessions, loaded from Preferences in startTimer and
     * written back in stopTimer.
     */
    private long timeSession = 0;
    /**
     * Wall-clock milliseconds at the last startTimer call, used by stopTimer to measure the
     * session.
     */
    private long startTime;
    private boolean firstLaunchAfterUpdate;

    private Review() {
        if (DEBUG) {
            timeLimitForReview = 5 * 60 * 1000; // 5 min.
        }
        Log.d(TAG, "timeLimitForReview: " + timeLimitForReview);

    }


    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized Review instance() {
        if (self == null) {
            self = new Review();
        }
        return self;
    }

    /**
     * Both the stored flag and a Google distribution are required; any other distribution never
     * times or prompts.
     */
    private boolean isVisible() {
        boolean vis = Preferences.getReviewVisible();
        if (!Distribution.isGoogle()) {
            vis = false;
        }
        return vis;
    }


    /**
     * Only the stored total is checked, because the current session's time is added at pause. For
     * example, pausing at 3,540,000 gives no prompt at the next resume; a further 2 minutes stores
     * 3,660,000, and the resume after that prompts.
     */
    private void show() {
        if (activity == null || activity.isFinishing() || firstLaunchAfterUpdate) {
            return;
        }

        if (timeSession >= timeLimitForReview) {
            Handler handler = new Handler();
            // Runs one second later, so the activity can be paused (and released) or finishing by
            // then; showReview checks again before showing.
            handler.postDelayed(() -> {
                if (activity == null) return;
                // The total is reset and the flag cleared before showing, so the prompt does not
                // come back unless "Maybe later" turns the flag on again.
                timeSession = 0;
                setTimeSession(timeSession);
                Preferences.setReviewVisible(false);
                showReview(activity);
            }, 1000);
        }
    }


    // No prompt on the first launch after an update.
    public void setFirstLaunchAfterUpdate(boolean firstLaunchAfterUpdate) {
        this.firstLaunchAfterUpdate = firstLaunchAfterUpdate;
    }

    /**
     * startTimer must run before show, because show compares the total that startTimer has just
     * loaded.
     */
    public void onResume(Activity act) {
        // save context
        activity = act;
        if (DEBUG) { log("onResume()"); }
        if (isVisible()) {
            startTimer();
            show();
        }
    }

    /**
     * If the prompt cleared the flag during this session, stopTimer is skipped, so the elapsed
     * time is not added and the total stays at zero.
     */
    public void onPause() {
        if (DEBUG) { log("onPause()"); }
        if (isVisible()) {
            stopTimer();
        }
        // Released here and set again by the next onResume.
        activity = null;
    }

    private void startTimer() {
        startTime = java.util.Calendar.getInstance().getTimeInMillis();
        timeSession = getTimeSession();
    }

    /**
     * Adds the session's length to the loaded total; resuming at 1,000,000 and pausing at
     * 1,300,000 adds 300,000 (5 minutes).
     */
    private void stopTimer() {
        // calculate time spent
        long sessionTime = java.util.Calendar.getInstance().getTimeInMillis() - startTime;
        timeSession += sessionTime;
        setTimeSession(timeSession);
    }

    private void log(String msg) {
        // The cast applies to timeSession before the division by 1000.
        Log.i(TAG, msg + " Session lasts " + (int)timeSession / 1000 + " seconds");
    }

    // get time from pref. file
    private long getTimeSession() {
        return Preferences.getTimeSessionTotal();
    }

    private void setTimeSession(long timeSession) {
        Preferences.setTimeSessionTotal(timeSession);
    }

    /**
     * One dialog option; id becomes the row's view id and is how onClick tells the choices apart.
     */
    public class Item {
        public String description;
        public int id;
        public int iconResId;
        public String name;

        public Item(int id, String description, int iconId) {
            this.description = description;
            this.id = id;
            this.iconResId = iconId;
        }
    }

    /**
     * The four options appear in the order they are added, and the dialog is kept in a field so
     * the click handlers can dismiss it. Back only logs an event; the flag is already cleared, so
     * there is no re-prompt.
     */
    private void showReview(Activity activity) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.review, null);
        ListView listview = (ListView) view.findViewById(R.id.listview);
        ArrayList<Item> list = new ArrayList<>();

        Item iLoveIt = new Item(R.id.review_i_love_it, "I love it!", R.drawable.ic_iloveit);
        Item needsWork = new Item(R.id.review_needs_work, "Needs work", R.drawable.ic_needswork);
        Item maybeLater = new Item(R.id.review_maybe_later, "Maybe later", R.drawable.ic_maybelater);
        Item noThanks = new Item(R.id.review_no_thanks, "No thanks", R.drawable.ic_nothanks);

        list.add(iLoveIt);
        list.add(needsWork);
        list.add(maybeLater);
        list.add(noThanks);
        ReviewAdapter adapter = new ReviewAdapter(activity, list);
        listview.setAdapter(adapter);

        AlertDialog.Builder alertDialogBuilder;
        // The Holo dark theme constructor is used only from API 14 on; older versions get the
        // default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialogBuilder =
                    new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        }
        else {
            alertDialogBuilder = new AlertDialog.Builder(activity);
        }

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FlurryHelper.logEvent("Review_Back");
            }
        });
        alertDialogBuilder.setView(view);
        alertDialogBuilder.create();

        // The activity may have started finishing during the one-second delay, so the dialog is
        // shown only if it has not.
        if (activity != null && !activity.isFinishing()) {
            this.dialog = alertDialogBuilder.show();
        }
        FlurryHelper.logEvent("Review_Show");

    }

    /**
     * Keeps a row's text and icon views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        public View convertView;
        public TextView name;
        public ImageView icon;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            name = (TextView) convertView.findViewById(R.id.reviewText);
            icon = (ImageView) convertView.findViewById(R.id.reviewImage);
        }

        public void updateView(Item item) {
            // Recycled rows take the id of the item they now show, so clicks stay matched to the
            // right option.
            convertView.setId(item.id);
            name.setText(item.description);
            icon.setImageResource(item.iconResId);
        }
    }

    private class ReviewAdapter extends BaseAdapter implements View.OnClickListener {
        ArrayList<Item> list;

        public ReviewAdapter(Context context, ArrayList<Item> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Item getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The list position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            Item item = getItem(i);
            if (convertView == null) {
                // Inflates with the activity field rather than a context passed to the adapter.
                convertView = LinearLayout.inflate(Review.this.activity, R.layout.review_item, null);
                convertView.setOnClickListener(this);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.updateView(item);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Ids that match no option fall to default and are ignored.
            switch (v.getId()) {
                case R.id.review_i_love_it :
                    openPlayMarket();
                    break;
                case R.id.review_needs_work :
                    email();
                    break;
                case R.id.review_maybe_later :
                    later();
                    break;
                case R.id.review_no_thanks :
                    closeForever();
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * With the flag false, isVisible fails on every later resume, so neither timing nor prompting
     * happens again.
     */
    private void closeForever() {
        if (dialog != null) {
            dialog.dismiss();
        }
        Preferences.setReviewVisible(false);
        FlurryHelper.logEvent("Review_NoThanks");
    }

    /**
     * Turns the flag back on; the total was reset to zero before the dialog opened, so another
     * full limit of foreground time passes before the next prompt.
     */
    private void later() {
        if (dialog != null) {
            dialog.dismiss();
        }
        Preferences.setReviewVisible(true);
        FlurryHelper.logEvent("Review_MaybeLater");
    }

    private void openPlayMarket() {
        try {
            // The market: scheme opens the store app; if no activity handles it, the web listing
            // opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" +
                            activity.getApplicationContext().getPackageName())));
        }
        catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                     activity.getApplicationContext().getPackageName())));
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        FlurryHelper.logEvent("Review_LoveIt");
    }

    private void email() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Three leading newlines leave room at the top for the user's own text, above the device
        // and build details.
        StringBuilder sb = new StringBuilder("\n\n\n");
        PurchaseHandler ph = PurchaseHandler.getInstance(activity);
        if (ph.isPro()) {
            sb.append("PRO USER");
            sb.append("\n");
        }

        sb.append("Device: ").append(Build.MODEL).append("\n");
        sb.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append(activity.getString(R.string.app_name)).append(" ").append(Utils.getVersionInfo(activity)).append("\n");
        sb.append("Distribution: ").append(Utils.getDistribution()).append('\n');

        // The message/rfc822 type and the chooser let the user pick a mail app to send the
        // feedback.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{activity.getResources().getString(R.string.back_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.review_email_title));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        FlurryHelper.logEvent("Review_NeedWork");

    }
}
