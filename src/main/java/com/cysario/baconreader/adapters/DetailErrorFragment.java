/*
 * Builds the error page of the detail pager: newInstance puts the message in the fragment
 * arguments, and onCreateView reads it back into the errorText view of item_error.
 */
package com.cysario.baconreader.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.R;

/**
 * Pager page shown in place of the links when a linkset or a single link failed to load.
 */
public class DetailErrorFragment extends Fragment {
	private static final String ARG_ERROR = "error";

	/**
	 * The message is kept in the arguments rather than in a field, so it is still there when the
	 * system recreates the fragment from saved state.
	 */
	public static DetailErrorFragment newInstance(String error) {
		DetailErrorFragment fragment = new DetailErrorFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ERROR, error);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_error, container, false);
		TextView errorText = view.findViewById(R.id.errorText);
		if (errorText != null && getArguments() != null) {
			errorText.setText(getArguments().getString(ARG_ERROR));
		}
		return view;
	}
}
