package com.cysario.baconreader.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.R;

/**
 * Pager page shown at the end of a linkset while its next links load.
 */
public class DetailLoadingFragment extends Fragment {

	public static DetailLoadingFragment newInstance() {
		return new DetailLoadingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_loading, container, false);
	}
}
