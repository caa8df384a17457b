/*
 * Lets the user browse folders and choose where images are saved, kept through
 * Preferences.getStorageImage and setStorageImage. onCreate makes sure the stored path is a
 * directory, then lists its subfolders; tapping a row, going up with "..", or creating a folder
 * moves to a new path that is pushed onto locations, and back pops that history before leaving.
 * The list header shows the current path and is rewritten by every upload call. Saving accepts
 * only a writable directory and ends with RESULT_OK.
 */
package com.cysario.baconreader;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.utils.FileUtils;
import com.cysario.baconreader.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class StorageImageActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
	
	private ListView  	 		  listView;
	private LinearLayout		  header;
	private ListFilesAdapter 	  adapter;
	/**
	 * Navigation history: the last entry is the folder on screen and the first is the one shown on
	 * entry, and back never removes that first one.
	 */
	private ArrayList<String>	  locations;

	public StorageImageActivity() {
		locations = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme());
		setContentView(R.layout.storage_image);
		createToolbar();

		String location = Preferences.getStorageImage();
		updateStorageLocation(location);
		// Read again because updateStorageLocation may have replaced an invalid stored path with
		// the default folder.
		location = Preferences.getStorageImage();
		locations.add(location);

		listView = (ListView) findViewById(R.id.listview);
		// Must be assigned before the adapter is created, since its constructor calls upload,
		// which writes the path into this header.
		header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.image_location_header, null);
		// The header takes list position 0, so adapter rows start at position 1.
		listView.addHeaderView(header);
		this.adapter = new ListFilesAdapter(location);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(this);
	}
	
	// if stored path doesn't exist change to default
    private void updateStorageLocation(String location) {
        File file = new File(location);
        // Example: a stored path that is no longer a directory is swapped for the default DCIM
        // folder in preferences, and mkdir runs only when the stored path already was that
        // default, creating one missing level.
        if (!file.isDirectory()) {
            String dcimDir = ImageHelper.getDefaultDCIM();
            Preferences.setStorageImage(dcimDir);
            if (location.equals(dcimDir)) {
                new File(location).mkdir();
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.storage_location, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create_dir:
			dialogMakeDirectory();
			break;

		case R.id.action_save:
			saveLocation();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void dialogMakeDirectory() {
		LinearLayout container = (LinearLayout) LinearLayout.inflate(this, R.layout.blacklist_edittext, null);
		// Reuses the single text field of the blacklist input layout for the folder name.
		final EditText name = (EditText) container.findViewById(R.id.input_blacklist_filter);
		name.setHint("Name of directory");

		Utils.getAlertBuilder(this)
			  .setTitle("Name of directory")
			  .setView(container)
			  .setPositiveButton("Create", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = name.getText().toString().trim();
						String newPath = adapter.getLocation() + File.separator + title;
						File file = new File(newPath);						
						// mkdirs also returns false when the folder already exists, so an existing
						// name, or an empty one that resolves to the current folder, shows the
						// same toast.
						boolean mkdir = file.mkdirs();
						if (!mkdir){
							Toast.makeText(StorageImageActivity.this, "Sorry, you cannot create directories here", Toast.LENGTH_SHORT).show();
						} else {	
							// A created folder becomes the current one and joins the history, so
							// back returns to its parent.
							locations.add(newPath);
							adapter.setLocation(newPath);
							adapter.upload();
						}
					}
				}
			)
			  .setNegativeButton("Cancel", null)
			  .show();
	}

	private void saveLocation(){
		String location = adapter.getLocation();
		// A null or unwritable path keeps the activity open with a toast; an accepted one is
		// stored and reported as RESULT_OK.
		if (location != null && FileUtils.isWritableDir(location)) {
			Preferences.setStorageImage(adapter.getLocation());
			setResult(RESULT_OK);
			finish();			
		} else {
			Toast.makeText(this, "Sorry, you cannot select this directory", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Position 0 is the header row, which carries no ViewHolder.
		if (position == 0) {
			return;
		}
		// Reading the name from the tapped row's holder avoids offsetting the position by one for
		// the header.
		String name = ((ViewHolder)view.getTag()).name.getText().toString();
		File parent = new File(this.adapter.getLocation());
		File file;
		// ".." moves to the parent and any other name to a child of the current folder; every
		// move, up or down, is pushed onto locations so back retraces it.
		if (name.equals("..")) {
			file = parent.getParentFile();
		} else {
			file = new File(parent,name);
		}
		String location = file.getAbsolutePath();		
		locations.add(location);
		this.adapter.upload(location);
	}

	/**
	 * Holds the folder names for location; upload rebuilds them and the header text together.
	 */
	private class ListFilesAdapter extends BaseAdapter {
		private ArrayList<String>	list;
		private String 				location;

		ListFilesAdapter(String location) {
			list = new ArrayList<String>();
			this.location = location;
			upload();
		}

		public void setLocation(String location){
			this.location = location;
		}

		public String getLocation() {
			return location;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(StorageImageActivity.this).inflate(R.layout.image_location_item, null);
				ViewHolder holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.text);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			String text = getItem(position);
			holder.name.setText(text);
			return view;
		}

		public void upload() {
			upload(location);
		}

		public void upload(String location) {
			this.location = location;
			TextView path = (TextView) header.findViewById(R.id.location);
			path.setText(this.location);
			list.clear();
			// Root level is external storage itself or any folder above it. If external storage were
			// "/storage/emulated/0", both "/storage" and that path itself count as root, while
			// "/storage/emulated/0/DCIM" does not.
			boolean isRootLevel = isAtOrAbove(new File(location).getAbsoluteFile(), Environment.getExternalStorageDirectory().getAbsoluteFile());
			// Outside root level a ".." row comes first; at root level the folders come from
			// FileUtils.getRootFolders instead of the current path's contents.
			if (!isRootLevel) {
				list.add("..");
			}
			File[] files;
			if (isRootLevel)
				files = FileUtils.getRootFolders();
			else
				files = FileUtils.getFolders(location);
			// A null listing leaves only the ".." row, or an empty list at root level.
			if (files != null) {
				for (File f : files) {
					list.add(f.getName());
				}
			}
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		public TextView name;
	}

	/**
	 * Walks up from target through each parent until getParentFile returns null, so dir matches
	 * only when it equals target or one of its ancestors; the caller passes absolute files so both
	 * sides compare as full paths.
	 */
	private static boolean isAtOrAbove(File dir, File target) {
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(dir)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		int locationCount = locations.size();
		// With a single entry there is no earlier folder, so back leaves the activity without
		// storing the folder on screen.
		if (locationCount == 1) {
			super.onBackPressed();
			return;
		}		
		// Example: history [A, B, C] drops C and lists B again.
		locations.remove(locationCount-1);
		locationCount = locations.size();
		String location = locations.get(locationCount-1);
		adapter.upload(location);
	}

}
