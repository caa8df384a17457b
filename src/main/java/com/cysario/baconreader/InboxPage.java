/*
 * One inbox tab. newInstance stores the message category in the fragment arguments, and onCreate
 * reads it back. onCreateView builds the list around an InboxAdapter, and onActivated asks the
 * adapter to load that category.
 */
package com.cysario.baconreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.adapters.InboxAdapter;

public class InboxPage extends PageFragment {
    private static final String ARG_TYPE = "type";
    private String type;
    private InboxAdapter adapter;

    public static PageFragment newInstance(String type) {
        InboxPage pageFragment = new InboxPage();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    public InboxPage() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so this instance and its type field survive
        // recreation of the activity.
        setRetainInstance(true);
        type = getArguments().getString(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_listview_refresh, group, false);
        adapter = new InboxAdapter(getActivity(), this);
        initListView(result, adapter);
        return result;
    }

    @Override
    protected void onActivated() {
        // Depends on onCreateView having created adapter before activation.
        adapter.openType(type);
    }
}
