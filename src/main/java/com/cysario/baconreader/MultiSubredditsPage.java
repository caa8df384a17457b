/*
 * A SubredditPage variant that lists multireddits read from the local database instead of
 * subreddits. Tapping a row either hands its RedditId back to the hosting SubredditListActivity
 * (pick mode) or opens MainActivity on it, and a long press offers edit or delete. Creating or
 * editing goes through a dialog whose resulting name opens MultiSubredditEditorActivity with
 * request code 10212. When that activity returns, onActivityResult reloads the adapter from
 * DBManager. Deleting runs SubredditManager.deleteMulti behind a progress dialog and reloads the
 * same way on success.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.utils.Utils;

import java.util.List;
import com.cysario.baconreader.ui.main.MainActivity;

public class MultiSubredditsPage extends SubredditPage {

    /**
     * Bundle key under which instance(...) stores the pick-mode flag.
     */
    private static final String ARG_PICK_REQUEST = "ARG_PICK_REQUEST";
    private CreateMultiDialog createDialog;
    private ChangeMultiDialog changeDialog;

    public static MultiSubredditsPage instance(boolean isPickRequest){
        Bundle args = new Bundle();
        args.putBoolean(ARG_PICK_REQUEST, isPickRequest);

        MultiSubredditsPage fragment = new MultiSubredditsPage();
        fragment.setArguments(args);
        return fragment;
    }

    public MultiSubredditsPage() {
        isPickRequest = getArguments() != null && getArguments().getBoolean(
                ARG_PICK_REQUEST, false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base page inflates the layout from getViewResId, which supplies the add button and
        // listView used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Button add = (Button) view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMulti();
            }
        });
        // The shared add button is relabelled for multis; in pick mode it is hidden, so only
        // existing multis can be chosen.
        add.setText("ADD MULTIREDDIT");
        if (isPickRequest) {
            add.setVisibility(View.GONE);
        }

        // Returning true consumes the long press so the regular item click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final DbReddit dr = ((SubredditAdapter) parent.getAdapter()).getSubreddit(position);
                // A position with no DbReddit behind it is consumed without showing the chooser.
                if (dr == null) return true;
                Utils.getAlertBuilder(getActivity()).setTitle(R.string.select_operation)
                        .setPositiveButton(getText(R.string.edit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeMulti(dr);
                            }
                        }).setNegativeButton(getText(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chooser is dismissed first so the confirmation dialog opened
                                // by promptDelete is the only one on screen.
                                dialog.dismiss();
                                promptDelete(dr);
                            }
                        }).create().show();
                return true;
            }
        });

        return view;
    }

    /**
     * On OK, deletes with a progress dialog; success reloads the list from the database, failure
     * toasts the error text, and cancel does nothing.
     */
    private void promptDelete(final DbReddit dr) {
        Utils.getAlertBuilder(getActivity()).setTitle(getText(R.string.common_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progress = Utils.getProgressDialog(getActivity());
                        progress.setMessage(getString(R.string.multi_deleting));
                        progress.show();
                        SubredditManager.deleteMulti(getActivity(), dr, new Tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Void o) {
                                progress.dismiss();
                                adapter.fetchData();
                            }

                            @Override
                            public void onCancel(String errorMessage) {
                                progress.dismiss();
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    protected SubredditAdapter getAdapter() {
        // Supplies the multireddit adapter to the base page and passes the pick flag on to it.
        return new SubredditMultiAdapter(getActivity(), isPickRequest);
    }

    /**
     * The create dialog is built once and reused; the name it reports is passed to
     * openMultiEditor.
     */
    public void createMulti() {
        if (createDialog == null)
            createDialog = new CreateMultiDialog(getActivity(), new CreateMultiDialog.OnCreatedListener() {
                @Override
                public void onCreated(String result) {
                    openMultiEditor(result);
                }
            });
        createDialog.show(null, null);
    }

    /**
     * Same reuse as createMulti, but the dialog is shown for the multi that was long-pressed.
     */
    public void changeMulti(DbReddit reddit) {
        if (changeDialog == null)
            changeDialog = new ChangeMultiDialog(getActivity(), new ChangeMultiDialog.OnCreatedListener() {
                @Override
                public void onCreated(String result) {
                    openMultiEditor(result);
                }
            });
        changeDialog.show(reddit, null);
    }

    /**
     * Request code 10212 is matched in onActivityResult, which reloads the list whatever result
     * code the editor returns.
     */
    public void openMultiEditor(String result) {
        Intent intent = new Intent(getActivity(), MultiSubredditEditorActivity.class);
        intent.putExtra("multi_name", result);
        startActivityForResult(intent, 10212);
    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DbReddit subreddit = ((SubredditAdapter) parent.getAdapter()).getSubreddit(position);
        if (subreddit == null) return;
        // Both branches build the RedditId from the multi's name with the same true flag.
        String path = subreddit.multi.name;

        // Pick mode casts the host to SubredditListActivity, so any other host throws
        // ClassCastException here.
        if (isPickRequest){
            RedditId redditId = new RedditId(path, true);
            ((SubredditListActivity) getActivity()).finishWithRedditId(redditId);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Outside pick mode, the id travels to MainActivity as its string form under the
            // "redditId" extra.
            intent.putExtra("redditId", new RedditId(path, true).toString());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // Result from the editor started by openMultiEditor; all other request codes go to the
            // base page.
            case 10212:
                adapter.fetchData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public int getViewResId() {
        return R.layout.subreddits_page_custom;
    }


    /**
     * Adapter whose rows come only from DBManager.fetchMultis; it loads synchronously when
     * constructed, and paging is disabled through hasMore and an empty onLoadMore.
     */
    private static class SubredditMultiAdapter extends SubredditAdapter {

        public SubredditMultiAdapter(Activity context, boolean isPickRequest) {
            super(context, isPickRequest);

            fetchData();
            // Set after the first fetch so the list never asks for another page.
            hasMore = false;
        }

        @Override
        public void fetchData() {
            // Clearing first keeps repeated reloads after an edit or delete from duplicating rows.
            items.clear();
            List<DbReddit> subreddits = DBManager.fetchMultis();
            items.addAll(subreddits);
            loadSuccess();
            notifyDataSetChanged();
        }

        @Override
        protected void onLoadMore() {}

        @Override
        protected void onStarClicked(boolean isChecked, DbReddit reddit) {
            // Star toggles are written straight to the database row through updateDbMultiFlag with
            // flag value 2.
            DBManager.updateDbMultiFlag(reddit, 2, isChecked);
        }

        @Override
        protected Boolean isChecked(DbReddit reddit) {
            return null;
        }
    }
}
