/*
 * Lets the user view, add and remove terms in one of four filter lists, chosen by the "type"
 * intent extra. onCreate copies the stored array for that type into typedList, and the adapter
 * reads that same list. Each add or delete changes typedList, notifies the adapter, then writes
 * the whole list back through updatePreferences. Adding goes through a dialog that normalizes the
 * input and rejects empty text and, for domains, text that fails a host-name pattern, reopening
 * itself with an error message. Each row stores its term as the delete button's tag so the shared
 * onClick knows what to remove.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlacklistActivity extends ToolbarActivity implements View.OnClickListener
{
	/**
	 * Intent extra key read in onCreate; if it is absent the value defaults to 1, the domain list.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final int TYPE_DOMAIN = 1;
	public static final int TYPE_KEYWORD = 2;
	public static final int TYPE_LINK_FLAIR = 3;
	public static final int TYPE_AUTHOR = 4;

	/**
	 * Set once in onCreate; picks the title, hint text and which preference updatePreferences
	 * writes.
	 */
	private int type;
	private ListView blacklist;
	private BlacklistAdapter adapter;
	/**
	 * The adapter reads this same list, so changing it and then calling notifyDataSetChanged
	 * refreshes the rows.
	 */
	private List<String> typedList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme());
		setContentView(R.layout.blacklist);
		createToolbar();

		type = getIntent().getIntExtra(EXTRA_TYPE, 1);

		if (type == TYPE_DOMAIN)
		{
			setToolbarTitle("Domain Blacklist");
			// Copied into a new ArrayList because the list from Arrays.asList has a fixed size,
			// and add or remove on it would throw.
			typedList = new ArrayList<>(Arrays.asList(Preferences.getDomainBlacklist()));
		}
		else if (type == TYPE_KEYWORD)
		{
			setToolbarTitle("Keyword Blacklist");
			typedList = new ArrayList<>(Arrays.asList(Preferences.getKeywordBlacklist()));
		}
		else if (type == TYPE_LINK_FLAIR)
		{
			setToolbarTitle("Link Flair blacklist");
			typedList = new ArrayList<>(Arrays.asList(Preferences.getLinkFlairBlacklist()));
		}
		else if (type == TYPE_AUTHOR)
		{
			setToolbarTitle("Username blacklist");
			typedList = new ArrayList<>(Arrays.asList(Preferences.getAuthorsBlacklist()));
		}
		
		blacklist = (ListView) findViewById(R.id.blacklistview);
		adapter = new BlacklistAdapter(this, R.layout.blacklistterm, typedList);
		blacklist.setAdapter(adapter);
		// The activity handles both the add button and every row's delete button, told apart by
		// view id in onClick.
		findViewById(R.id.addBlacklistBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.addBlacklistBtn:
				makeNewFilterDialog(0);
				break;
			case R.id.blacklistDelete:
				// The tag is the row's term set in ViewHolder.updateView; the String cast selects
				// remove(Object), which drops the first equal entry, rather than remove(int).
				typedList.remove((String) v.getTag());
				adapter.notifyDataSetChanged();
				updatePreferences();
				break;
		}

	}

	/**
	 * error is a string resource id, and 0 shows no error; on invalid input the positive button
	 * calls this again with an error id, so each failed attempt opens a new dialog.
	 */
	private void makeNewFilterDialog(int error)
	{
		final LinearLayout dialogview = (LinearLayout) LinearLayout.inflate(this, R.layout.blacklist_edittext, null);
		final EditText input = (EditText) dialogview.findViewById(R.id.input_blacklist_filter);
		String filterInputHint = " to filter";
		// The keyword type and any unknown type both fall through to the last example.
		String filterInputHintExample = type == TYPE_DOMAIN ? "ex, Gizmodo.com" : type == TYPE_AUTHOR ? "ex, bruser" : type == TYPE_LINK_FLAIR ? "ex, Solved" : "ex, Wikileaks";
		input.setHint(filterInputHintExample);
		
		if (error > 0)
			input.setError(getString(error));
		
		// change the fonts in the edittext, hint and the error
		ThemeHelper.applyRobotoMedium(input);
		ThemeHelper.applyFontSize(input);
		
		if (this.type == TYPE_DOMAIN)
			filterInputHint = "Enter a domain name" + filterInputHint;
		else if (this.type == TYPE_KEYWORD)
			filterInputHint = "Enter a keyword" + filterInputHint;
		else if (this.type == TYPE_AUTHOR)
			filterInputHint = "Enter a reddit username" + filterInputHint; 
		else if (this.type == TYPE_LINK_FLAIR)
			filterInputHint = "Enter a link flair" + filterInputHint;
		else
			filterInputHint = "Enter a " + filterInputHint;

		Utils.getAlertBuilder(this).setTitle("Add Filter").setView(dialogview).setMessage(filterInputHint).setPositiveButton("Add Filter", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Lowercases, trims and deletes every "||"; for example " News.Example.COM "
				// becomes "news.example.com".
				String text = input.getText().toString().toLowerCase().trim().replace("||", "");
				if (text.length() == 0)
				{
					makeNewFilterDialog(R.string.no_text_error);
					return;
				}
				else if (type == TYPE_DOMAIN)
				{
					// Needs one or more labels of letters, digits or hyphens, each ending in a
					// dot, then a 2–6 letter suffix: "news.example.co" passes, "localhost" and
					// "example.c" fail.
					Pattern pattern = Pattern.compile("^(?:[-A-Za-z0-9]+\\.)+[A-Za-z]{2,6}$");
					Matcher matcher = pattern.matcher(text);
					if (!matcher.matches())
					{
						makeNewFilterDialog(R.string.it_is_not_domain_name);
						return;
					}
				}

				// Duplicates are skipped, and because the text was lowercased, "Foo" and "foo"
				// count as the same term.
				if (!typedList.contains(text))
				{
					typedList.add(text);
					adapter.notifyDataSetChanged();
					updatePreferences();
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private void updatePreferences()
	{
		// The array keeps typedList's order, which is also the display order.
		String[] listAsItemArray = typedList.toArray(new String[typedList.size()]);

		if (type == TYPE_DOMAIN)
			Preferences.setDomainBlacklist(listAsItemArray);
		else if (type == TYPE_KEYWORD)
			Preferences.setKeywordBlacklist(listAsItemArray);
		else if (type == TYPE_LINK_FLAIR)
			Preferences.setLinkFlairBlacklist(listAsItemArray);
		else if (type == TYPE_AUTHOR)
			Preferences.setAuthorsBlacklist(listAsItemArray);
	}

	/**
	 * Built once for each newly inflated row and stored as that row's tag, so recycled rows skip
	 * the findViewById lookups.
	 */
	private class ViewHolder
	{
		private View delete;
		private TextView title;
		private String filter;

		public ViewHolder(View view)
		{
			title = (TextView) view.findViewById(R.id.blacklistName);
			delete = view.findViewById(R.id.blacklistDelete);
			// Delete clicks go to the activity's onClick, which reads the tag set in updateView.
			delete.setOnClickListener(BlacklistActivity.this);

			ThemeHelper.applyRobotoMedium(title);
			ThemeHelper.applyFontSize(title);
			
		}

		public void setFilter(String filter)
		{
			this.filter = filter;
		}

		public void updateView()
		{
			title.setText(filter);
			delete.setTag(filter);
		}
	}

	/**
	 * Backed by typedList itself, not a copy, so list changes appear after notifyDataSetChanged.
	 */
	private class BlacklistAdapter extends ArrayAdapter<String>
	{
		private List<String> filtered;

		public BlacklistAdapter(Context context, int resource, List<String> filtered)
		{
			super(context, resource, filtered);
			this.filtered = filtered;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Recycled views already carry a ViewHolder; only new rows are inflated and given one.
			if (view == null)
			{
				view = LayoutInflater.from(BlacklistActivity.this).inflate(R.layout.blacklistterm, null);
				ViewHolder holder = new ViewHolder(view);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.setFilter(filtered.get(position));
			holder.updateView();

			return view;
		}
	}
}
