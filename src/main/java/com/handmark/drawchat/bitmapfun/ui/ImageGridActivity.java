/*
 * Lists the regular files of the memes folder in sorted order and shows each one as a square 240
 * px thumbnail in an auto-fitting grid. Tapping a cell returns only the file's name, not its path.
 */
package com.handmark.drawchat.bitmapfun.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cysario.baconreader.utils.ExtensionHelperKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of the meme pictures kept in the memes cache folder. Picking one returns RESULT_OK with
 * its file name in the "FILE_NAME" extra.
 */
public class ImageGridActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int THUMB_SIZE = 240;

	private final List<File> images = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// listFiles gives null when the folder is missing or cannot be listed, and the grid is
		// then empty.
		File[] files = new File(ExtensionHelperKt.getMemsDirectory(this)).listFiles();
		if (files != null) {
			// Files are sorted by path and subfolders are skipped; the adapter and the click
			// handler both index into this same list, so their positions match.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) images.add(file);
			}
		}

		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(THUMB_SIZE);
		// The adapter field is initialised when the activity is constructed, so it is already set
		// here even though it is declared further down.
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		setContentView(grid);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("FILE_NAME", images.get(position).getName());
		setResult(RESULT_OK, data);
		finish();
	}

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(ImageGridActivity.this);
				view.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// A thumbnail is decoded from disk on every bind, recycled views included.
			view.setImageBitmap(decodeThumb(images.get(position)));
			return view;
		}
	};

	private static Bitmap decodeThumb(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		opts.inSampleSize = 1;
		// Doubles the sample size only while both halved sides stay at least 240, so a thumbnail
		// never decodes smaller than its cell unless the file is. Example: 1000x800 gives 2
		// (500x400), because the next step would leave 200 in height.
		while (opts.outWidth / (opts.inSampleSize * 2) >= THUMB_SIZE && opts.outHeight / (opts.inSampleSize * 2) >= THUMB_SIZE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
}
