/*
 * Builds the image section of the submit form: a sideways list of attached pictures and an "Add
 * image" button that opens a source chooser. PostUploadImageHelper gets each picture, and its
 * listener appends the bitmap and Uri to the adapter. Activity results go to the helper first and
 * fall back to SubmitPage's subreddit and flair handling. getUri reads the attached Uris back from
 * the adapter.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.adapters.SubmitImageAdapter;
import com.cysario.baconreader.adapters.UploadPhotoSelectorAdapter;
import com.cysario.baconreader.utils.Utils;

import java.util.List;

/**
 * Submit page for images: pictures from the camera, the gallery or the drawing screen (or one
 * shared with the app) are listed with rotate and remove buttons; SubmitActivity uploads them as
 * an album and submits its link.
 */
public class SubmitImagePage extends SubmitPage {
	private static final String ARG_URI = "uri";

	/**
	 * Created with the fragment rather than the view, so attached pictures stay with the page
	 * object while its view is rebuilt.
	 */
	private final SubmitImageAdapter imageAdapter = new SubmitImageAdapter();
	/**
	 * Null until onCreateContent runs, which is why onActivityResult checks it before delegating.
	 */
	private PostUploadImageHelper uploadHelper;

	/**
	 * The title argument is left null; a non-null uri is attached from onCreateContent once the
	 * form exists.
	 */
	public static SubmitImagePage instance(String subreddit, Uri uri) {
		SubmitImagePage page = new SubmitImagePage();
		Bundle args = arguments(subreddit, null);
		args.putParcelable(ARG_URI, uri);
		page.setArguments(args);
		return page;
	}

	@Override
	protected void onCreateContent(LinearLayout form, Bundle savedInstanceState) {
		RecyclerView images = new RecyclerView(getActivity());
		images.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		images.setAdapter(imageAdapter);
		form.addView(images, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button add = new Button(getActivity());
		add.setText("Add image");
		add.setOnClickListener(v -> chooseSource());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.dpToPx(8);
		form.addView(add, lp);

		// The listener must be set before onCreate so results delivered later reach this page's
		// adapter.
		uploadHelper = new PostUploadImageHelper(this)
				.setOnPostUploadImageListener(new PostUploadImageHelper.OnPostUploadImageListener() {
					@Override
					public void onPictureTaken(Uri photoUri, Bitmap photo, String photoIdentifier) {
						// Each picture is appended, so repeated picks build up the list rather
						// than replace it.
						imageAdapter.attachPicture(photo, photoUri);
					}

					@Override
					public void onCouldNotTakePhoto() {
						Toast.makeText(getActivity(), R.string.error_getting_picture, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPhotoRemoved(String photoIdentifier) {}

					@Override
					public void onPhotoRotated(Uri newRotatedUri, String photoIdentifier) {}
				})
				.onCreate(null);

		// A picture shared with the app is attached once.
		Uri shared = getArguments() == null ? null : (Uri) getArguments().getParcelable(ARG_URI);
		if (shared != null && imageAdapter.items.isEmpty()) {
			uploadHelper.getPictureFromGallery(shared);
		}
	}

	private void chooseSource() {
		Utils.getAlertBuilder(getActivity())
				.setAdapter(new UploadPhotoSelectorAdapter(getActivity()), (dialog, which) -> {
					// The index comes from the selector adapter's TYPE constants; any other value
					// does nothing.
					switch (which) {
						case UploadPhotoSelectorAdapter.TYPE_CAMERA:
							uploadHelper.attachCameraMedia(0, null);
							break;
						case UploadPhotoSelectorAdapter.TYPE_GALLERY:
							uploadHelper.attachGalleryMedia(1, null);
							break;
						case UploadPhotoSelectorAdapter.TYPE_DRAW:
							uploadHelper.attachDrawingMedia(2, null);
							break;
					}
				})
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// True means the helper consumed the result; otherwise SubmitPage handles the subreddit
		// and flair requests.
		if (uploadHelper != null && uploadHelper.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public List<Uri> getUri() {
		return imageAdapter.getUris();
	}
}
