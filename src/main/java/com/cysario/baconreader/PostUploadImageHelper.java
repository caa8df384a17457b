/*
 * Lets a post screen attach images from the camera, the gallery or a drawing screen, showing each
 * as a row with delete and rotate buttons and reporting changes to a listener. A caller sets the
 * row container and listener, calls onCreate (which restores saved URIs and builds the camera
 * helper), then starts a source with attachMedia or the permission-checking attachCameraMedia and
 * forwards results to onActivityResult. The two lists imgurPictureViews and imageUris are kept in
 * step by index, so row N always belongs to URI N. currentTag carries the caller's tag from
 * attachMedia to the row and the listener callback, then is reset.
 */
package com.cysario.baconreader;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.drawchat.DrawChat;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import com.cysario.baconreader.imageutils.RotateImageTask;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class PostUploadImageHelper implements View.OnClickListener {
	/**
	 * Bundle key under which onSaveInstanceState stores the URI strings and onCreate reads them
	 * back.
	 */
	private static final String SAVE_URI = "SAVE_URI";
	
	/**
	 * Rows in display order; a null entry is added when no container was set, so indexes still
	 * line up with imageUris.
	 */
	private ArrayList<ViewGroup> imgurPictureViews = new ArrayList<>();
	private ArrayList<Uri> imageUris = new ArrayList<Uri>();
	private OnPostUploadImageListener onPostUploadImageListener;
	private Activity activity;
	private Fragment fragment;
	private CameraIntentHelper cameraIntentHelper;
	/**
	 * Most recently decoded bitmap from either the camera or gallery path, or null if decoding
	 * failed.
	 */
	private Bitmap picture;
	private ViewGroup picturesListView;
	/**
	 * Rotation reported by the last camera capture, reused by getPicture when re-decoding the
	 * first URI.
	 */
	private int rotateImageDegrees = 0;
	private String currentTag = null;

	PostUploadImageHelper(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * With a fragment, result intents are started from the fragment so its onActivityResult
	 * receives them.
	 */
	PostUploadImageHelper(Fragment fragment) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
	}
	
	PostUploadImageHelper setPicturesListView(View v) {
		this.picturesListView = (ViewGroup)v;
		return this;
	}
	
	PostUploadImageHelper setOnPostUploadImageListener(OnPostUploadImageListener listener) {
		this.onPostUploadImageListener = listener;
		return this;
	}
	
	/**
	 * Must run before attachMedia(0), since it creates the camera helper. Call setPicturesListView
	 * first, or restored rows are not shown because appendImgurImage returns null.
	 */
	public PostUploadImageHelper onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			ArrayList<String> savedImageUris = savedInstanceState.getStringArrayList(SAVE_URI);
			if (savedImageUris != null) {
				for (String u : savedImageUris) {
					imageUris.add(Uri.parse(u));
				}
			}
		}
		
		if (imageUris.size() > 0) {
			for (Uri u : imageUris) {
				Bitmap bmap = null;
				try {
					bmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), u);
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				
				// A row is added even when decoding fails, only without a thumbnail, so every
				// restored URI keeps a matching row.
				if (bmap != null) {
					ViewGroup imgurPictureView = appendImgurImage(u, bmap);
					imgurPictureViews.add(imgurPictureView);
				} else {
					imgurPictureViews.add(appendImgurImage(u, null));
				}
			}
			
		}
		
		setupCameraIntentHelper();
		
		return this;
	}
	
	private void setupCameraIntentHelper() {
		cameraIntentHelper = new CameraIntentHelper(activity, new CameraIntentHelperCallback() {

			@Override
			public void onPhotoUriNotFound() {
				// DO NOTHING
			}

			@Override
			public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees) {
				// Captured photos are decoded with the reported rotation, unlike gallery picks
				// which pass -1 for no rotation.
				picture = createImageBitmap(photoUri, rotateXDegrees);
				rotateImageDegrees = rotateXDegrees;
				ViewGroup imgurPictureView = appendImgurImage(photoUri, picture);
				imgurPictureViews.add(imgurPictureView);
				imageUris.add(photoUri);
				if (onPostUploadImageListener != null) {
					onPostUploadImageListener.onPictureTaken(photoUri, picture, currentTag);
				}
				currentTag=null;
			}

			@Override
			public void deletePhotoWithUri(Uri photoUri) {
				// DO NOTHING
			}

			@Override
			public void onCouldNotTakePhoto() {
				if (onPostUploadImageListener != null) {
					onPostUploadImageListener.onCouldNotTakePhoto();
				}
			}

			@Override
			public void onCanceled() {
				
			}

			@Override
			public void onSdCardNotMounted() {
				
			}

			@Override
			public void logException(Exception e) {
				if (e != null) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * The field is not cleared, so getDirtyPicture still returns this bitmap after it has been
	 * recycled.
	 */
	public void clearBitmap() {
		if (picture != null) {
			picture.recycle();
		}
	}
	
	/**
	 * Only URIs are saved, not bitmaps; onCreate decodes them again on restore.
	 */
	public Bundle onSaveInstanceState(Bundle outState) {
		ArrayList<String> iUris = new ArrayList<String>();
		for (Uri u : imageUris) {
			iUris.add(u.toString());
		}
		outState.putStringArrayList(SAVE_URI, iUris);
		return outState;
	}
	
	/**
	 * Returns the live list itself, so the caller sees later additions, removals and rotations.
	 */
	public ArrayList<Uri> getImageUris() {
		return imageUris;
	}

	public void attachMedia(int reqCode) {
		attachMedia(reqCode,null);
	}

	// reqCode selects the source: 0 camera, 1 gallery, 2 drawing
	public void attachMedia(int reqCode, String tag) {
		// requestCode and toastString keep 0 on the camera and default paths, where no intent is
		// started here.
		Intent intent;
		int requestCode = 0;
		int toastString = 0;
		currentTag = tag;
		
		switch(reqCode) {
		case 0:
			cameraIntentHelper.startCameraIntent();
			intent = null;
			break;
		case 1:
			// Gallery pick and drawing results come back through onActivityResult as 10209 and
			// 10222.
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			requestCode = 10209;
			toastString = R.string.failed_to_start_gallery_application;
			break;
		case 2:
			intent = new Intent(activity, DrawChat.class);
			requestCode = 10222;
			toastString = R.string.failed_to_start_drawchat_application;
			break;
		default:
			intent = null;
			break;
		}
		
		if (intent != null) {
			try {
				if (fragment != null) {
					fragment.startActivityForResult(intent, requestCode);
				} else {
					activity.startActivityForResult(intent, requestCode);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * From SDK 29 only CAMERA is requested; older versions also need WRITE_EXTERNAL_STORAGE, and
	 * the capture starts only if every requested permission is granted. A denial shows a snackbar
	 * with a button to open settings.
	 */
	public void attachCameraMedia(int reqCode, final String tag) {
		if (activity == null) { return; }
		if (!Utils.checkSD()) {
			Toast.makeText(activity, R.string.toast_insert_sd_card, Toast.LENGTH_SHORT).show();
			return;
		}
		if (Build.VERSION.SDK_INT >= 29) {
			Dexter.withContext(activity)
					.withPermission(Manifest.permission.CAMERA)
					.withListener(new CompositePermissionListener(
							new BasePermissionListener() {
								@Override
								public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
									attachMedia(reqCode, tag);
								}
							},
							SnackbarOnDeniedPermissionListener.Builder
									.with(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.notify_msg_permission_camera_required))
									.withOpenSettingsButton(activity.getString(R.string.action_permission_settings))
									.build()
					))
					.withErrorListener(new PermissionRequestErrorListener() {
						@Override
						public void onError(DexterError error) {
							ExtensionHelperKt.log("targetSDK30", "PostActivity Error while requesting permission: " + error.toString(), true);
						}
					})
					.onSameThread()
					.check();
		} else {
			Dexter.withContext(activity)
					.withPermissions(
							Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					)
					.withListener(new CompositeMultiplePermissionsListener(
							new BaseMultiplePermissionsListener() {
								@Override
								public void onPermissionsChecked(MultiplePermissionsReport report) {
									if (report.areAllPermissionsGranted()) {
										attachMedia(reqCode, tag);
									}
								}
							},
							SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
									.with(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.notify_msg_permission_camera_storage_required))
									.withOpenSettingsButton(activity.getString(R.string.action_permission_settings))
									.build()
					))
					.withErrorListener(new PermissionRequestErrorListener() {
						@Override
						public void onError(DexterError error) {
							ExtensionHelperKt.log("targetSDK30", "PostActivity Error while requesting permission: " + error.toString(), true);
						}
					})
					.onSameThread()
					.check();
		}
	}

	/**
	 * The source is chosen by reqCode alone, so this and attachDrawingMedia behave the same for
	 * equal codes.
	 */
	public void attachGalleryMedia(int reqCode, String tag)
	{
		attachMedia(reqCode, tag);
	}

	public void attachDrawingMedia(int reqCode, String tag)
	{
		attachGalleryMedia(reqCode,tag);
	}

	/**
	 * Returns null without inflating when no container was set. The row is inflated without a
	 * parent, so wrap-content layout params are set before it is added.
	 */
	private ViewGroup appendImgurImage(Uri u, Bitmap bmap) {
		if (picturesListView == null) { return null; }
		LayoutInflater vi = LayoutInflater.from(activity);
		ViewGroup imgurPictureView = (ViewGroup)vi.inflate(R.layout.item_imgur_picture, null);
		if (null != currentTag){
			imgurPictureView.setTag(currentTag);
		}
		
		// Without a bitmap the row keeps its layout's default image.
		if ((u != null) && (bmap != null)) {
			ImageView img = (ImageView)imgurPictureView.findViewById(R.id.linkPic);
			img.setImageBitmap(bmap);
		}
		View deleteBtn = imgurPictureView.findViewById(R.id.deletePictureBtn);
		// Both buttons share this object as listener; onClick tells them apart by view id.
		deleteBtn.setOnClickListener(this);
		View firstDeleteBtn = imgurPictureView.findViewById(R.id.rotatePictureBtn);
		firstDeleteBtn.setOnClickListener(this);
		
		imgurPictureView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		picturesListView.addView(imgurPictureView);
		return imgurPictureView;
	}
	
	/**
	 * Returns true only for a RESULT_OK result with one of the three codes handled here; cancelled
	 * results return false, and currentTag is left as set.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			// Camera results are passed to the helper, which then calls onPhotoUriFound.
			case 10208:
				cameraIntentHelper.onActivityResult(requestCode, resultCode, data);
				return true;
			case 10209:
				getPictureFromGallery(data);
				return true;
			case 10222:
				getPictureFromGallery(data);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A missing intent only shows a toast; the listener is not told and currentTag stays set.
	 */
	private void getPictureFromGallery(Intent data) {
		if (data == null) {
			Toast.makeText(activity, R.string.error_getting_picture, Toast.LENGTH_LONG).show();
			return;
		}
		Uri selectedImageUri = data.getData();
		getPictureFromGallery(selectedImageUri);
	}
	
	/**
	 * A non-null URI counts as success even if decoding yields a null bitmap; the row and URI are
	 * added either way. A null URI reports onCouldNotTakePhoto instead.
	 */
	public void getPictureFromGallery(Uri selectedImageUri) {
		boolean success = false;
		if (selectedImageUri != null) {
			success = true;
			picture = createImageBitmap(selectedImageUri, -1);
			ViewGroup imgurPictureView = appendImgurImage(selectedImageUri, picture);
			imgurPictureViews.add(imgurPictureView);
			imageUris.add(selectedImageUri);
		}
		
		if (onPostUploadImageListener != null) {
			if (success) {
				onPostUploadImageListener.onPictureTaken(selectedImageUri, picture, currentTag);
			} else {
				onPostUploadImageListener.onCouldNotTakePhoto();
			}
		}
		currentTag = null;
	}
	
	public Bitmap getDirtyPicture() {
		return picture;
	}
	
	/**
	 * Decodes the first URI again rather than returning the cached bitmap, applying the last
	 * camera rotation even if that URI came from the gallery.
	 */
	public Bitmap getPicture() {
		if (imageUris.size() > 0) {
			Uri iUri = imageUris.get(0);
			return createImageBitmap(iUri, rotateImageDegrees);
		} else {
			return getDirtyPicture();
		}
	}
	
	/**
	 * The content is opened twice because measuring bounds reads the first stream, which cannot be
	 * rewound. Any open or read failure returns null.
	 */
	private Bitmap createImageBitmap(Uri imageUri, int rotateXDegrees) {
		int scale = 1;
		Bitmap bmap = null;
		try {
			try (InputStream inputStreamForScale = activity.getContentResolver().openInputStream(imageUri)) {
				scale = getImageScale(inputStreamForScale);
			}
			try (InputStream inputStreamForBitmap = activity.getContentResolver().openInputStream(imageUri)) {
				bmap = getImageBitmap(inputStreamForBitmap, scale, rotateXDegrees);
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return bmap;
	}
	
	/**
	 * Halves the size while both halves stay at least 480. For 4000x3000: 2000x1500 gives scale 2,
	 * 1000x750 gives scale 4, then 500x375 stops, so the result is 4. If bounds cannot be read,
	 * the negative size stops the loop at scale 1.
	 */
	private int getImageScale(InputStream in) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, o);

		int REQUIRED_SIZE = 480;
		
		// Find the correct scale value. It should be the power of 2.
		int scale = 1;
		int width_tmp = o.outWidth
		   , height_tmp = o.outHeight;
		while(true){
		    if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
		        break;
		    width_tmp /= 2;
		    height_tmp /= 2;
		    scale *= 2;
		}
		return scale;
	}
	
	private Bitmap getImageBitmap(InputStream in, int scale, int rotateXDegrees) {
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// inSampleSize 4 decodes about one pixel in each 4x4 block, cutting each side by four.
		o2.inSampleSize = scale;
		Bitmap picture = BitmapFactory.decodeStream(in , null, o2);
		// -1 is the marker for no rotation, used by gallery and drawing picks.
		if(rotateXDegrees != -1 && picture != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotateXDegrees);
			picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, false);
		}
		return picture;		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.deletePictureBtn) {
			removePicture(v);
		}
		
		if(v.getId() == R.id.rotatePictureBtn) {
			rotatePicture(v);
		}
	}
	
	private void rotatePicture(View v) {
		// The button's parent is the inflated row, the same object stored in imgurPictureViews.
		final View container = (View)v.getParent();
		ImageView imageView = container.findViewById(R.id.linkPic);
		
		// The index is looked up when the asynchronous rotation finishes, since rows may be removed meanwhile.
		new RotateImageTask(activity, v, imageView, new RotateImageTask.OnRotateImageListener() {
			@Override
			public void onPictureRotated(Uri newRotatedUri, Bitmap picture, String rotateXDegrees) {
				int position = imgurPictureViews.indexOf(container);
				if (position < 0) {
					return;
				}
				// Only the URI is replaced; the row's thumbnail is updated by the task through the
				// passed ImageView.
				imageUris.set(position, newRotatedUri);
				String photoIdentifier = (String)container.getTag();
				onPostUploadImageListener.onPhotoRotated(newRotatedUri, photoIdentifier);
			}
		}).execute();
	}
	
	/**
	 * The row and its URI are removed at the same index to keep the two lists aligned.
	 */
	private void removePicture(View v) {
		View container = (View)v.getParent();
		String photoIdentifier = (String)container.getTag();
		
		int position = imgurPictureViews.indexOf(container);
		
		imgurPictureViews.remove(position);
		imageUris.remove(position);
		
		// The listener is detached before the row leaves the container.
		v.setOnClickListener(null);
		picturesListView.removeView(container);
		
		if (onPostUploadImageListener != null) {
			onPostUploadImageListener.onPhotoRemoved(photoIdentifier);
		}
	}
	
	/**
	 * photoIdentifier is the tag passed to attachMedia, or null when none was given.
	 */
	public interface OnPostUploadImageListener {
		public void onPhotoRemoved(String photoIdentifier);
		public void onPhotoRotated(Uri newRotatedUri, String photoIdentifier);
		public void onPictureTaken(Uri photoUri, Bitmap photo, String photoIdentifier);
		public void onCouldNotTakePhoto();
	}

}
