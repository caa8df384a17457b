/*
 * Runs a search screen whose toolbar text field switches the list between a history of saved
 * searches (empty field) and a set of search options (non-empty field). Picking an option builds a
 * SavedSearch from the typed text, moves it to the front of the history, persists the history
 * through Preferences, and opens the matching screen. Subreddit-wide searches go through
 * SearchSubsActivity for a result, which onActivityResult forwards to MainActivity. The activity
 * and SavedSearchAdapter share the same searches list, so changes to it show after
 * notifyDataSetChanged.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.cysario.baconreader.ui.main.MainActivity;

public class SearchActivity extends ToolbarActivity {

	/**
	 * Read in onCreate; any text up to and including the first colon of the subreddit extra is
	 * dropped before use.
	 */
	public static final String EXTRA_SUBREDDIT = "subreddit";
	public static final String EXTRA_IS_MULTI = "EXTRA_IS_MULTI";
	/**
	 * Option codes are matched by value in optionsClick, not by list position, since THIS
	 * SUBREDDIT is only listed when a subreddit was passed in.
	 */
	private final static int OPTION_ALL_SUBREDDITS = 0;
	private final static int OPTION_ALL_POSTS = 2;
	private final static int OPTION_THIS_SUBREDDIT = 3;
	private final static int OPTION_SUBREDDIT = 4;
	private final static int OPTION_USER = 5;
	/**
	 * saveSearch drops the oldest entry once more than this many remain after removing a
	 * duplicate, so a full history of 20 stays at 20.
	 */
	private final static int savedSearchCounter = 19;
	
	private String subreddit;
	private boolean isMultiSubreddit = false;
	private List<SavedSearch> searches;
	private SavedSearchAdapter savedAdapter;
	private SearchOptionsAdapter optionsAdapter;
	private ListView listView;
	private EditText toolbarEdit;
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Reads the field, not the callback argument; showOptions and showSaved do nothing if
			// their adapter is already attached, so typing does not reset the list.
			if (toolbarEdit.getText().length() > 0)
				showOptions();
			else
				showSaved();
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private AdapterView.OnItemClickListener optionsClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			String query = toolbarEdit.getText().toString();
			SearchOption option = optionsAdapter.getItem(position);
			SavedSearch search;
			
			switch (option.type) {
			case OPTION_ALL_SUBREDDITS:
				search = new SavedSearch('s', query);
				saveSearch(search);
				activateSearch(search);
				
				break;
			case OPTION_ALL_POSTS:
				search = new SavedSearch('p', query);
				saveSearch(search);
				activateSearch(search);
				
				break;
			case OPTION_THIS_SUBREDDIT:
				// For query "cats" and subreddit "pics" this stores "cats reddit:pics", or "cats
				// reddit:~pics" for a multi; activateSearch later splits the marker off again.
				search = new SavedSearch('p', query + " reddit:" +  (isMultiSubreddit ? "~" : "") + subreddit);
				saveSearch(search);
				activateSearch(search);
				
				break;
			case OPTION_SUBREDDIT:
				search = new SavedSearch('r', query);
				saveSearch(search);
				activateSearch(search);
				
				break;
			case OPTION_USER:
				search = new SavedSearch('u', query);
				saveSearch(search);
				activateSearch(search);
				
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener savedClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Row 0 is the clear-history row, present only while the history is non-empty;
			// clearing also writes the empty list to Preferences.
			if (position == 0) {
				searches.clear();
				updateSavedSearches();
				
			} else {
				// getItem offsets by one to skip the clear row, so position 1 is searches.get(0).
				SavedSearch search = (SavedSearch)savedAdapter.getItem(position);
				activateSearch(search);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		createToolbar();
		getSupportActionBar().setTitle(null);
		
		subreddit = getIntent().getStringExtra(EXTRA_SUBREDDIT);
		isMultiSubreddit = getIntent().getBooleanExtra(EXTRA_IS_MULTI, false);
		if (subreddit != null) {
			// find() takes the first colon, so "x:pics" becomes "pics"; a value with no colon is
			// kept whole.
			Pattern pattern = Pattern.compile("\\:(.*)");
			Matcher matcher = pattern.matcher(subreddit);
			if (matcher.find())
				subreddit = matcher.group(1);
		}
		
		ArrayList<SearchOption> searchOptions = new ArrayList<SearchOption>();
		// The literal 0 equals OPTION_ALL_SUBREDDITS, which optionsClick matches.
		searchOptions.add(new SearchOption("ALL SUBREDDITS", 0));
		searchOptions.add(new SearchOption("ALL POSTS", OPTION_ALL_POSTS));
		if (subreddit != null)
			searchOptions.add(new SearchOption("THIS SUBREDDIT", OPTION_THIS_SUBREDDIT));
		searchOptions.add(new SearchOption("FOR A SUBREDDIT /r/", OPTION_SUBREDDIT));
		searchOptions.add(new SearchOption("FOR A USER", OPTION_USER));
		optionsAdapter = new SearchOptionsAdapter(this, R.layout.item_searchoption, searchOptions);
		
		// reload previous searches
		searches = new ArrayList<SavedSearch>();
		// Entries that valueOf rejects (wrong length, separator or type letter) are skipped.
		String[] saved = Preferences.getSavedSearches();
		for (String s : saved) {
			SavedSearch search = SavedSearch.valueOf(s);
			if (search != null) searches.add(search);
		}
		savedAdapter = new SavedSearchAdapter(searches);

		// setup listview
		listView = (ListView)findViewById(R.id.listView);
		// The field starts empty, so the history list is shown first.
		showSaved();
		
		// setup textbox
		toolbarEdit = (EditText)findViewById(R.id.toolbarEdit);
		// The listener is added only after toolbarEdit is assigned, because the watcher reads that
		// field.
		toolbarEdit.addTextChangedListener(textWatcher);
	}
	
	private void showOptions() {
		if (listView.getAdapter() != optionsAdapter) {
			listView.setAdapter(optionsAdapter);
			listView.setOnItemClickListener(optionsClick);
		}
	}
	
	private void showSaved() {
		if (listView.getAdapter() != savedAdapter) {
			listView.setAdapter(savedAdapter);
			listView.setOnItemClickListener(savedClick);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10228 is the request code passed in activateSearch for ALLSUBS; the extra holds the
		// subreddit title that SearchPage returns when a row is picked.
		if (requestCode == 10228) {
			if (resultCode == RESULT_OK) {
				// go to the proper activity
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("redditId", data.getStringExtra(SearchSubsActivity.EXTRA_RESULT));
				startActivity(intent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void saveSearch(SavedSearch search) {
		// remove uses SavedSearch.equals, which ignores case, so repeating "Cats" after "cats"
		// moves the search to the front instead of adding a second copy.
		searches.remove(search);
		if (searches.size() > savedSearchCounter)
			searches.remove(searches.size()-1);
		searches.add(0, search);
		updateSavedSearches();
	}
	
	/**
	 * Rewrites the whole stored history, newest first, each entry in the "type/query" form that
	 * valueOf parses back.
	 */
	private void updateSavedSearches() {
		savedAdapter.notifyDataSetChanged();
		String[] strings = new String[searches.size()];
		for (int i=0; i < searches.size(); i++)
			strings[i] = searches.get(i).toString();
		Preferences.setSavedSearches(strings);
	}
	
	private void activateSearch(SavedSearch search) {
		// Each type letter opens a different screen; a type letter not listed here opens nothing.
		switch (search.type) {
		case SavedSearch.USER:
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("user", search.query);
			startActivity(intent);
			
			break;
		case SavedSearch.SUB:
			// send > sidebar
			Intent subredditIntent = new Intent(this, SidebarActivity.class);
			subredditIntent.putExtra("redditid", new RedditId(search.query, false).toString());
			startActivity(subredditIntent);
			
			break;
		case SavedSearch.ALLSUBS:
			Intent subsIntent = new Intent(this, SearchSubsActivity.class);
			subsIntent.putExtra(SearchSubsActivity.EXTRA_QUERY, search.query);
			// Opened for a result so that onActivityResult can forward the picked subreddit to
			// MainActivity.
			startActivityForResult(subsIntent, 10228);
			
			break;
		case SavedSearch.POSTS:
			String query = search.query;
			RedditId redditId = null;
			// "cats reddit:pics" gives redditId from "pics" and query "cats " with the marker
			// removed; without a marker redditId stays null and the search covers all posts.
			if (query.contains("reddit:")) {
				Pattern pattern = Pattern.compile("reddit:(.*)");
				Matcher matcher = pattern.matcher(query);
				if (matcher.find()) {
					String temp = matcher.group(1).trim();
					redditId = RedditId.fromTitle(temp);
					query = query.replace("reddit:" + temp, "");
				}
			}
			
			LinksetKey lsk = new LinksetKey(redditId, null, null, query);
			// send over a command to filter/reset the FrontPage page.
			Intent postsIntent = new Intent(this, MainActivity.class);
			postsIntent.putExtra("spongebob", lsk.toString());
			startActivity(postsIntent);
			
			break;
		}
	}
	
	/**
	 * One row of the options list; type is one of the OPTION_ codes and name is the label shown.
	 */
	private static class SearchOption {
		
		public final int type;
		public final String name;
		
		public SearchOption(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}
	
	private class SearchOptionsAdapter extends ArrayAdapter<SearchOption> {
		
		public SearchOptionsAdapter(Context context, int resource, List<SearchOption> searchOptions) {
			super(context, resource, searchOptions);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_searchoption, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			SearchOption option = getItem(position);
			holder.textView.setText(option.name);

			return convertView;
		}
		
		
		private class ViewHolder {
			
			public TextView textView;
			
			public ViewHolder(View view) {
				textView = (TextView)view.findViewById(R.id.title);
				ThemeHelper.applyFontSize(textView);
			}
		}
	}
	
	
	/**
	 * One history entry, stored as "type/query", such as "u/someone"; the type letter picks the
	 * target screen in activateSearch.
	 */
	private static class SavedSearch {
		
		public final static char ALLSUBS = 's';
		public final static char POSTS = 'p';
		public final static char SUB = 'r';
		public final static char USER = 'u';
		
		public final String query;
		public final char type;
		
		public SavedSearch(char type, String query) {
			if (query == null) throw new IllegalArgumentException("SavedSearch: query == null");
			this.type = type;
			
			// remove leading and trailing spaces
			Pattern pattern = Pattern.compile("^\\s*|\\s*$");
			Matcher matcher = pattern.matcher(query);
			// The pattern matches whitespace runs at either end, so "  cats  " is stored as
			// "cats".
			this.query = matcher.find() ? matcher.replaceAll("") : query;
		}
		
		@Override
		public String toString() {
			return type + "/" + query;
		}
		
		/**
		 * Reverses toString: "p/cats" gives type 'p' and query "cats"; only the first two
		 * characters are checked, so the query may itself contain '/'.
		 */
		public static SavedSearch valueOf(String s) {
			if (s == null || s.length() < 2 || s.charAt(1) != '/')
				return null;
			
			char type = s.charAt(0);
			if (type != 's' && type != 'r' && type != 'u' && type != 'p')
				return null;
			
			return new SavedSearch(type, s.substring(2));
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof SavedSearch)) return false;
			SavedSearch search = (SavedSearch)o;
			// Type must match exactly while the query is compared ignoring case.
			return type == search.type && query.equalsIgnoreCase(search.query);
		}
		
		@Override
		public int hashCode() {
			int hash = 31 + type;
			hash = hash * 31 + query.hashCode();
			return hash;
		}
		
		public String getTitle() {
			return query;
		}
		
		/**
		 * Subtitle shown under each history row; a POSTS search is labelled by whether it still
		 * holds a "reddit:" marker.
		 */
		public String getDescription() {
			if (type == SavedSearch.USER)
				return "Username";
			
			if (type == SavedSearch.ALLSUBS)
				return "Subreddits";
			
			if (type == SavedSearch.SUB)
				return "Specific Subreddit";
			
			if (query.contains("reddit:"))
				return "Posts in subreddit";
			
			return "All posts";
		}
	}
	
	/**
	 * Lists the history with an extra clear row at position 0, so list positions are one higher
	 * than indices into items.
	 */
	private static class SavedSearchAdapter extends BaseAdapter {
		
		private static final int TYPE_CLEAR = 1;
		private static final int TYPE_ITEM = 0;
		private List<SavedSearch> items;
		
		public SavedSearchAdapter(List<SavedSearch> items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// An empty history shows no rows at all, not even the clear row.
			if (items.size() == 0) return 0;
			return items.size()+1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    int type = getItemViewType(position);
		    Holder holder;
			
			// Views are inflated per view type, and getViewTypeCount tells the list there are two,
			// so a recycled view always has the layout its position needs.
			if (convertView == null) {
				switch (type) {
				case TYPE_ITEM:
				    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_savedsearch, parent, false);
				    holder = new Holder();
				    holder.titleView = (TextView)convertView.findViewById(R.id.title);
				    ThemeHelper.applyFontSize(holder.titleView);
				    holder.subtitleView = (TextView)convertView.findViewById(R.id.subtitle);
				    ThemeHelper.applyFontSize(holder.subtitleView);
				    convertView.setTag(holder);
					break;
					
				case TYPE_CLEAR:
				    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clearsearch, parent, false);
					break;
				}
			}
			
			if (type == TYPE_ITEM) {
				SavedSearch item = items.get(position-1);
				holder = (Holder)convertView.getTag();
				holder.titleView.setText(item.getTitle());
				holder.subtitleView.setText(item.getDescription());
			}
			
			return convertView;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null for the clear row and for positions past the end.
			return (position <= 0 || position > items.size()) ? null : items.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_CLEAR : TYPE_ITEM;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		private static class Holder {
			
			public TextView titleView;
			public TextView subtitleView;
		}
	}
}
