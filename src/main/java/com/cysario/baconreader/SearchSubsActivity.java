/*
 * Hosts a SearchPage for the query and pick flag passed in the intent, titling the toolbar with
 * the query. On recreation the fragment manager restores the fragment, so it is added only on a
 * first start.
 */
package com.cysario.baconreader;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class SearchSubsActivity extends ToolbarActivity {

	public static final String EXTRA_RESULT = "EXTRA_RESULT";
	public static final String EXTRA_PICKREQUEST = "EXTRA_PICKREQUEST";
	public static final String EXTRA_QUERY = "query";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlefragment);
		createToolbar();

		boolean isPickRequest = getIntent().getBooleanExtra(EXTRA_PICKREQUEST, false);
		String query = getIntent().getStringExtra(EXTRA_QUERY);

		setToolbarTitle(query);
		
		// Create fragment
		if (savedInstanceState == null) {
			Fragment searchFragment = SearchPage.instance(query, isPickRequest);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, searchFragment).commit();
		}
	}
}
