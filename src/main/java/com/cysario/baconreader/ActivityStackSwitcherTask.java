/*
 * Restarts every activity in the session without animation. It finishes them one at a time from a
 * snapshot, saving each intent, and once the last is gone it starts them again in the same order.
 * Both phases run inside doInBackground and poll ActivityStackSession every 100 ms, moving to the
 * next step by recursion. setContext must be called before execute, because closeActivity uses the
 * context as each intent's target.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

public class ActivityStackSwitcherTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ArrayList<BaconReaderActivity> stack;
    private ArrayList<ActivityStackObject> newStack = new ArrayList<>();

    public ActivityStackSwitcherTask setContext(Context context) {
        this.context = context;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The list is copied so that indices stay fixed while onDestroy removes activities from
        // the live session.
        stack = (ArrayList<BaconReaderActivity>) ActivityStackSession.getStack().clone();
    }

    // Finishes activities one by one, then recreates them from the first once the last is destroyed
    private void closeActivity(final int index) {
        // The session must hold at least one activity, because stack.get(0) on an empty snapshot
        // throws.
        BaconReaderActivity activity = stack.get(index);
        Intent intent = activity.getIntentForSwitcherTask();
        intent.setClass(context, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        activity.finish();

        // newStack keeps the same order as stack, so recreate can walk it from index 0.
        newStack.add(new ActivityStackObject(activity, intent));

        // 10000 ms in 100 ms steps allows at most 100 polls. If the activity has not gone by then,
        // the chain stops and no later activity is closed or recreated.
        long timeout = 10000;
        do {
            try {
                Thread.sleep(100L);
                // isDestroyed exists from API 17. Older devices use the flag that
                // BaconReaderActivity sets in onDestroy. Either is set before onDestroy has taken
                // the activity out of the session, whose size recreate counts on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed() && !ActivityStackSession.getStack().contains(activity)) {
                        // With three activities A, B and C, indices 0 and 1 each close the next
                        // one, and index 2 (size - 1) starts recreation at entry 0.
                        if (index == stack.size() - 1) {
                            recreate(0);
                            break;
                        } else {
                            closeActivity(index + 1);
                            break;
                        }
                    }
                } else {
                    if (activity.isActivityDestroyed() && !ActivityStackSession.getStack().contains(activity)) {
                        if (index == stack.size() - 1) {
                            recreate(0);
                            break;
                        } else {
                            closeActivity(index + 1);
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            timeout -= 100;
        } while (timeout > 0);
    }

    // Restarts the saved activities in order, waiting for each to register in the session
    private void recreate(final int index) {
        ActivityStackObject object = newStack.get(index);
        // Read before starting, so any growth in the session size marks that the new activity's
        // onCreate has run.
        int sizeWas = ActivityStackSession.getSize();
        BaconReaderActivity activity = object.getActivity();
        Intent intent = object.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);

        long timeout = 10000;
        do {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ActivityStackSession.getSize() > sizeWas) {
                // With three saved entries and an empty session, sizes 1 and 2 each lead on to the
                // next entry, and size 3 equals newStack.size, which ends the chain.
                if (ActivityStackSession.getSize() != newStack.size()) {
                    if (index + 1 < newStack.size()) {
                        recreate(index + 1);
                    }
                }
                break;
            }
            timeout -= 100;
        } while (timeout > 0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        closeActivity(0);
        return null;
    }
}
