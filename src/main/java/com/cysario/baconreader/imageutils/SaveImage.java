/*
 * Lets the user either toggle a link's saved state on their reddit account or download its media,
 * and for downloads works out a file name and starts SaveImageService. From save(), a link with an
 * id and name gets a choice dialog; otherwise the flow goes straight to the device options. A
 * granted storage permission leads to saveOnDeviceOptions, which asks for a folder name for
 * collections and then runs prepareDownloading. That step resolves name collisions through
 * FileCounter before saveOnDevice sends the intent. The fileName field caches the computed name
 * and is overwritten by whatever the user types. The dialog field holds the most recently created
 * dialog.
 */
package com.cysario.baconreader.imageutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.media.zalnomex.ZalnoMexHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.DialogHelper;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveImage {
	public static final String TAG = "SaveImage";

	private boolean isSavedOnReddit = false;
	private boolean canSavedOnReddit = false;
	private Link link;
	private Activity activity;
	private AlertDialog dialog;
	private String fileName = null;
	private OnSavedChangedListener onSaveChangedListener;

	public SaveImage(Activity activity, Link link, OnSavedChangedListener onSaveChangedListener) {
		this.activity = activity;
		this.link = link;
		this.onSaveChangedListener = onSaveChangedListener;

		// Only checked after the fields are set; a null link throws here.
		if(link == null) {
			throw new IllegalStateException("Cant save an image with an empty link");
		}

		// Both id and name must be present for the reddit option to be offered; a null saved flag
		// counts as not saved.
		canSavedOnReddit = link.id != null && link.name != null;
		isSavedOnReddit = link.saved != null && link.saved;
	}

	/**
	 * True for non-self posts whose URL is a resolvable image, a collection, or a reddit video.
	 */
	private boolean canSaveOnDevice() {
		return (link.is_self == null || !link.is_self)
				&& (ImageHelper.canResolve(link.url) || ImgurHandler.isCollection(link.url) || link.isRedditVideo());
	}

	/**
	 * Try to save a linked image
	 **/
	public void save() {
		askSaveOption();
	}

	public void saveOnDeviceOnly() {
		showSaveOnDeviceDialog();
	}

	/** Resumes a save that waited for the user to choose the storage location. */
	public void downloadPendingFile() {
		saveOnDeviceOptions();
	}

	/**
	 * Permission denial has no override here, so the flow ends at that point; rationale cases just
	 * continue the request without extra UI.
	 */
	private void checkPermissions() {
		Dexter.withActivity(activity)
			.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			.withListener(new CompositePermissionListener() {

				public void onPermissionGranted(PermissionGrantedResponse response) {
					saveOnDeviceOptions();
				}

				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					token.continuePermissionRequest();
				}
			}).check();
	}

	private void showSaveOnDeviceDialog() {
		dialog = Utils.getAlertBuilder(activity)
				.setTitle("Download this media file?")
				.setPositiveButton("OK", (d, i) -> {
					if (d != null) d.dismiss();
					checkPermissions();
				})
				.setNegativeButton("Cancel", (d, i) -> {
					// The checks keep dismiss from running against a finishing activity or a
					// dialog that is already gone.
					if(activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				})
				.create();
		// Showing a dialog on a finishing activity fails, hence the guard.
		if(activity != null && !activity.isFinishing() && dialog != null) {
			dialog.show();
		}
	}

	private void askSaveOption() {
		// The positive label follows the saved state at construction time, so it reads as remove
		// or save.
		String positive = isSavedOnReddit
				? activity.getString(R.string.remove_from_saved)
				: activity.getString(R.string.save_to_profile);

		// Without an id and name there is nothing to save on reddit, so the choice dialog is
		// skipped.
		if(!canSavedOnReddit) {
			saveOnDeviceOptions();
			return;
		}

		dialog = Utils.getAlertBuilder(activity)
			.setTitle("Where do you want to save?")
			.setPositiveButton(positive, (d, i) -> saveOnReddit())
			.setNegativeButton(activity.getString(R.string.save_to_device), (d, i) -> {
				if(activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				checkPermissions();
			})
			.create();

		if(activity != null && !activity.isFinishing() && dialog != null) {
			dialog.show();
		}
	}

	private void saveOnDeviceOptions() {
		if (ImgurHandler.isCollection(link.url)) {
			askNewName(false, 0);
		} else {
			prepareDownloading();
		}
	}

	/**
	 * Counter 0 returns the base name. Otherwise "(n)" goes before the last extension: "cat.jpg"
	 * with 2 gives "cat(2).jpg". Collections are folder names, so "My Album" with 2 gives "My
	 * Album(2)".
	 */
	private String getSuggestedFileName(int fileCounter) {
		String fileName = getFileName();
		boolean isImgurCollection = ImgurHandler.isCollection(link.url);

		if(fileCounter > 0) {
			int index;
			String extension = "";

			if(fileName.contains(".") && !isImgurCollection) {
				index = fileName.lastIndexOf(".");
				String nameWithoutExtension = fileName.substring(0, index);

				extension = fileName.substring(index);
				fileName = nameWithoutExtension;
			}
			fileName = fileName + "(" + fileCounter + ")" + extension;
		}
		return fileName;
	}

	private void askNewName(boolean showFileExistWarning, int fileCounter) {
		String fileName = getSuggestedFileName(fileCounter);
		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_layout_edittext, null, false);

		final EditText input = layout.findViewById(R.id.edittext);
		input.setText(fileName);
		input.requestFocus();

		// The warning clears itself after 1500 ms.
		if(showFileExistWarning) {
			input.setError("This file is already exists");
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					input.setError(null);
				}
			}, 1500);
		}

		// The selection stops before the extension, so typing replaces only the base name:
		// "cat.jpg" selects the first three characters.
		if (!ImgurHandler.isCollection(link.url) && getFileName().contains(".")) {
			int extensionIndex = getFileName().lastIndexOf(".");
			input.setSelection(0, extensionIndex);
		} else {
			input.selectAll();
		}

		Utils.showSoftKeyboard(activity, input);
		dialog = Utils.getAlertBuilder(activity)
				.setTitle(ImgurHandler.isCollection(link.url) ? "Enter folder name" : "Enter file name")
				.setView(layout)
				.setPositiveButton(R.string.save_to_device, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						// Storing the typed name in the field makes later getFileName calls return
						// it instead of computing one.
						SaveImage.this.fileName = input.getText().toString().trim();
						prepareDownloading();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void prepareDownloading() {
		// Called for its side effect of filling the fileName field, which saveOnDevice reads
		// directly.
		getFileName();
		if(exists()) {
			FileCounter fileCounter = new FileCounter(getFileName());
			int files = fileCounter.count();

			// With "cat.jpg" and "cat(3).jpg" present, the count is 4 and the name becomes
			// "cat(4).jpg".
			fileName = getSuggestedFileName(files);
		}
		saveOnDevice();
	}

	private void saveOnReddit() {
		if (SessionManager.hasCurrent()) {

			// Sends the opposite of the current saved flag, with null treated as unsaved; the
			// listener is notified right after the call.
			LinksetManager.setSaved(
					activity,
					link,
					(link.saved != null && link.saved) ? false : true
			);

			if (onSaveChangedListener != null) {
				onSaveChangedListener.onSavedChanged(link);
			}
		} else {
			DialogHelper.loginRequiredDialog(activity, 0);
		}
	}

	/**
	 * Computed once and cached. Imgur videos and zalnomex URLs go through getVideoFilename first,
	 * and reddit videos use their fallback URL. Collections take the title, reddit videos get a
	 * 20-character title base plus ".mp4", and anything else uses the URL's last path segment.
	 */
	private String getFileName() {
		if(fileName != null) {
			return fileName;
		}

		String url = link.url;

		if(ImgurHandler.isVideo(link.url) || ZalnoMexHandler.isZalnoMex(link.url)) {
			url = getVideoFilename(link.url);
		} else if(link.isRedditVideo()) {
			url = link.media().redditVideo.fallbackUrl;
		}

		if (ImgurHandler.isCollection(url) && link.title != null) {
			fileName = link.title;
		} else if (link.isRedditVideo()) {
			fileName = getBaseTitle(link.title, 20) + ".mp4";
		} else {
			fileName = getFileName(url);
		}

		// Decodes HTML entities such as "&amp;" in the name.
		fileName = Html.fromHtml(fileName).toString();

		// The base is replaced by the title while the extension is kept: title "My Cat & Dog!"
		// with "abc123.png" gives "my_cat__dog.png".
		if (!ImgurHandler.isCollection(url) && link.title != null) {
			String prefix = getBaseTitle(link.title, 20);
			try {
				// A name without a dot makes lastIndexOf return -1, so substring throws; the catch
				// keeps the name unchanged and logs it to Crashlytics.
				String substring = fileName.substring(fileName.lastIndexOf("."), fileName.length());
				fileName = prefix + substring;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				String log= "fileName=" + fileName + ", w/url=" + url + ", w/link=" + link.toString();
				FirebaseCrashlytics.getInstance().log(log);
			}
		}
		return fileName;
	}

	/**
	 * Uses the last path segment and adds ".jpg" unless it already ends in jpg, png or gif, or is
	 * a video, collection or zalnomex URL. Returns null when the URL has no path segment.
	 */
	public static String getFileName(String url) {
		Uri u = Uri.parse(url);

		String fileName = u.getLastPathSegment();

		// The extension test is case-sensitive, so "PHOTO.PNG" becomes "PHOTO.PNG.jpg".
		if(!ImageHelper.isVideo(url) && !ImgurHandler.isCollection(url)
				&& !ZalnoMexHandler.isZalnoMex(url) && fileName != null
				&& !(fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif"))) {

			fileName+= ".jpg";
		}
		return fileName;
	}

	/**
	 * Returns null or empty titles unchanged. Characters outside letters, digits, space and dot
	 * are removed, the text is lowercased, spaces become underscores, and it is cut to maxLength.
	 * After the cut, at most one trailing underscore is dropped.
	 */
	public static String getBaseTitle(String title, int maxLength) {
		if(TextUtils.isEmpty(title)) return title;

		String prefix = StringUtils.unescapeHtml3(title);
		prefix = prefix.replaceAll("[^a-z A-Z0-9 .]+", "");
		prefix = prefix.toLowerCase();
		prefix = prefix.replaceAll(" ", "_");
		prefix = prefix.length() > maxLength ? prefix.substring(0, maxLength) : prefix;

		if(prefix.endsWith("_")) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		return prefix;
	}

	/**
	 * Returns a full URL rather than a bare name; getFileName later takes its last path segment.
	 */
	public static String getVideoFilename(String url) {
		String filename = null;

		// zalnomex: lowercase the url, drop its extension and use ".gif" instead
		if(ZalnoMexHandler.isZalnoMex(url)) {
			url = url.toLowerCase();
			Uri u = Uri.parse(url);

			filename = u.getLastPathSegment();
			if(filename.contains(".")) {
				// Cuts the whole lowercased URL at its last dot, which lies in the last segment,
				// before ".gif" is appended.
				filename = url.substring(0, url.lastIndexOf("."));
			} else {
				filename = url;
			}
			filename += ".gif";
		}
		else if(ImgurHandler.isImgur(url) ) {
			if(url.endsWith("gifv")) {
				// Dropping the final character turns a ".gifv" ending into ".gif".
				url = url.substring(0, url.length()-1);
			}
			else if(url.endsWith("mp4")){

			}
		}
		if(filename == null) {
			filename = url;
		}

		// Only the first "http:" occurrence matters in practice; it is rewritten to "https:".
		if (filename.startsWith("http:")) {
			filename = filename.replace("http:", "https:");
		}
		return filename;
	}

	private boolean exists() {
		String storage = Preferences.getStorageImage();
		File dest_folder = new File(storage);
		// Creates the storage folder if it is missing before the existence test.
		if (!dest_folder.isDirectory()) {
			dest_folder.mkdirs();
		}
		return new File(storage, getFileName()).exists();
	}

	private void saveOnDevice() {
		Intent i = new Intent(activity, SaveImageService.class);
		i.putExtra(SaveImageR.EXTRA_LINK, link);
		i.putExtra(SaveImageR.EXTRA_FILE_NAME, fileName);
		// The storage Uri uses a literal key rather than a SaveImageR constant.
		i.putExtra("EXTRA_FILE_URI", Preferences.getStorageUri());
		activity.startService(i);
		Toast.makeText(activity, R.string.downloading_has_started, Toast.LENGTH_LONG).show();
	}

	/**
	 * A filter used only for its side effect: accept always returns false, and while listFiles
	 * visits every name it records the highest number found after the base name.
	 */
	private class FileCounter implements FilenameFilter {
		private final String fileName;
		private int counter = 0;

		private FileCounter(String fileName) {
			// The extension is stripped the same way accept strips it, so the two sides compare
			// bases.
			String name = fileName.contains(".") && !ImgurHandler.isCollection(link.url) ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

			this.fileName = name;
		}

		public int count() {
			File dest_folder = new File(Preferences.getStorageImage());
			dest_folder.listFiles(this);

			// With no numbered copies found the counter stays 0, so the first duplicate gets
			// "(1)".
			int files = counter + 1;
			return files;
		}

		@Override
		public boolean accept(File dir, String fName) {
			String fileNameWithoutCounter = fName;
			if(fileNameWithoutCounter.contains(".") && !ImgurHandler.isCollection(link.url)) {
				fileNameWithoutCounter = fileNameWithoutCounter.substring(0, fileNameWithoutCounter.lastIndexOf("."));
			}
			// The unnumbered original is skipped. Any other name containing the base counts:
			// "cat(3).jpg" reduces to "(3)" and yields 3.
			if(fileNameWithoutCounter.equals(fileName)) {
				return false;
			} else if(fileNameWithoutCounter.contains(fileName)) {
				fileNameWithoutCounter = fileNameWithoutCounter.replace(fileName, "");
				Pattern pattern = Pattern.compile("(\\d+)");
				Matcher matcher = pattern.matcher(fileNameWithoutCounter);

				if(matcher.find()) {
					try {
						int count = Integer.parseInt(matcher.group());

						if(count > counter) {
							counter = count;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}
	}

	/**
	 * Called after a reddit save toggle, with the same link object.
	 */
	public interface OnSavedChangedListener {
		void onSavedChanged(Link link);
	}
}
