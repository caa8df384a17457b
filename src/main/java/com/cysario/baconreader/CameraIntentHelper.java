/*
 * Launches the system image-capture activity and, once the result comes back, works out where the
 * new photo was stored and reports it through a CameraIntentHelperCallback. startCameraIntent
 * records the launch time. On devices picked by a build-property check, it also inserts an empty
 * MediaStore image row and passes that row's Uri as the capture output. The host Activity must
 * forward onActivityResult here. That step queries the newest MediaStore images and accepts only
 * those taken after the launch time. It then falls back to the returned intent data and then to
 * the pre-inserted Uri, reports the chosen Uri, and asks the callback to delete copies at the
 * other candidate locations. onSaveInstanceState and onRestoreInstanceState carry the launch time,
 * Uris and rotation across Activity recreation, which the date comparisons need.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * A Helper to take a photo by starting the camera, and to get a Uri of the taken photo on data
 * returned by onActivityResult(int, int, Intent)
 * <p/>
 * You have to provide a callback to get notified if a photo was taken, canceled or not taken
 */
public class CameraIntentHelper {

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    /**
     * Bundle keys under which onSaveInstanceState writes each piece of state;
     * onRestoreInstanceState reads back exactly these keys, so renaming one breaks restoring state
     * saved under the old key.
     */
    private static final String PHOTO_URI_STATE = "de.ecotastic.android.camerautil.example.TakePhotoActivity.PHOTO_URI_STATE";
    private static final String DATE_CAMERA_INTENT_STARTED_STATE = "de.ecotastic.android.camerautil.example.TakePhotoActivity.dateCameraIntentStarted";
    private static final String CAMERA_PIC_URI_STATE = "de.ecotastic.android.camerautil.example.TakePhotoActivity.CAMERA_PIC_URI_STATE";
    private static final String ROTATE_X_DEGREES_STATE = "de.ecotastic.android.camerautil.example.TakePhotoActivity.ROTATE_X_DEGREES_STATE";
    /**
     * Used both to reach the ContentResolver for MediaStore queries and inserts and to start the
     * camera activity for a result.
     */
    public Activity mActivity;

    private final CameraIntentHelperCallback mCameraIntentHelperCallback;

    /**
     * Set on every launch; an image in the MediaStore counts as the new photo only when its
     * DATE_TAKEN is after this moment.
     */
    private Date dateCameraIntentStarted = null;
    /**
     * MediaStore row inserted before launch and handed to the camera as EXTRA_OUTPUT; it is only
     * assigned when the device check selects that path, and later it may be swapped with photoUri
     * or become a deletion candidate.
     */
    private Uri preDefinedCameraUri = null;
    /**
     * The Uri finally reported to the callback; it is cleared and rebuilt on each RESULT_OK.
     */
    private Uri photoUri = null;
    /**
     * Second-newest MediaStore image, kept only if it was also taken after the launch; it is
     * passed to deletePhotoWithUri unless it turns out to be the chosen photo or the pre-inserted
     * Uri.
     */
    private Uri photoUriIn3rdLocation = null;

    /**
     * Orientation read from the MediaStore row of the accepted newest image; it is passed
     * unchanged to onPhotoUriFound.
     */
    private int rotateXDegrees = 0;

    /**
     * Initialize the helper with your calling Activity
     *
     * @param activity                    The Activity that starts the camera.
     * @param cameraIntentHelperCallback  Your implementation to get notified if a photo has been
     *                                    taken.
     */
    public CameraIntentHelper(final Activity activity,
                              final CameraIntentHelperCallback cameraIntentHelperCallback) {
        mActivity = activity;
        // May be null; every notification in this class checks it for null first, so a null
        // callback silently drops all results.
        mCameraIntentHelperCallback = cameraIntentHelperCallback;
    }

    /**
     * Save the state in a {@link Bundle}.
     *
     * @param outState The bundle to save the state to.
     */
    public void onSaveInstanceState(final Bundle outState) {
        // serialize the dateCameraIntentStarted
        if (dateCameraIntentStarted != null) {
            // The date goes through DateParser as a string. Null fields are not written at all, so
            // on restore the containsKey checks leave those fields at their current values.
            final String dateCameraIntentStartedAsString = DateParser
                    .dateToString(dateCameraIntentStarted);
            outState.putString(DATE_CAMERA_INTENT_STARTED_STATE,
                    dateCameraIntentStartedAsString);
        }
        if (preDefinedCameraUri != null) {
            outState.putString(CAMERA_PIC_URI_STATE, preDefinedCameraUri.toString());
        }
        if (photoUri != null) {
            outState.putString(PHOTO_URI_STATE, photoUri.toString());
        }
        // Written unconditionally, so a restored rotation of 0 is indistinguishable from one never
        // set.
        outState.putInt(ROTATE_X_DEGREES_STATE, rotateXDegrees);
    }

    /**
     * Restores the state from a {@link Bundle}.
     *
     * @param savedInstanceState The bundle to restore the state from.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A null bundle, as on first creation, restores nothing and keeps the current fields.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(DATE_CAMERA_INTENT_STARTED_STATE)) {
                final String dateString = savedInstanceState
                        .getString(DATE_CAMERA_INTENT_STARTED_STATE);
                dateCameraIntentStarted = DateParser.stringToDate(dateString);
            }

            if (savedInstanceState.containsKey(CAMERA_PIC_URI_STATE)) {
                preDefinedCameraUri = Uri.parse(savedInstanceState.getString(CAMERA_PIC_URI_STATE));
            }
            if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
                photoUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
            }
            if (savedInstanceState.containsKey(ROTATE_X_DEGREES_STATE)) {
                rotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
            }
        }
    }

    /**
     * Start a camera activity, to take a photo
     */
    public void startCameraIntent() {
        // The camera is only launched while external storage is mounted; otherwise the callback
        // gets onSdCardNotMounted and no state changes.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {

                // True for every manufacturer outside the two named in the first clause, and for a
                // list of specific models, devices and build ids. When true, the output Uri is
                // created in the MediaStore before launch. When false, the camera app picks its
                // own location and the result is found by query or intent data.
                final boolean useDeprecatedMethod;

                // Lowercased with Locale.ENGLISH so the contains checks give the same answer under
                // any default locale, for example one whose case rules map the letter i
                // differently.
                final String lowerCaseManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                final String lowerCaseModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
                final String lowerCaseType = Build.TYPE.toLowerCase(Locale.ENGLISH);
                final String lowerCaseDevice = Build.DEVICE.toLowerCase(Locale.ENGLISH);
                final String lowerCaseId = Build.ID.toLowerCase(Locale.ENGLISH);

                // devices for which the output uri is predefined in the media store
                useDeprecatedMethod =
                        (!lowerCaseManufacturer.contains("samsung") && !lowerCaseManufacturer.contains("sony"))
                        || (lowerCaseManufacturer.contains("samsung") && lowerCaseModel.contains("galaxy nexus"))
                        || (lowerCaseManufacturer.contains("samsung") && lowerCaseModel.contains("gt-n7000")
                                && lowerCaseId.contains("imm76l"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("ariesve"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("crespo"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("gt-i9100"))
                        || (lowerCaseManufacturer.contains("samsung") && lowerCaseModel.contains("sgh-t999l"))
                        || lowerCaseDevice.contains("cooper")
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("t0lte"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("kot49h"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("t03g"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("gt-i9300"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("gt-i9195"))
                        || (lowerCaseType.contains("userdebug") && lowerCaseDevice.contains("xperia u"));

                // Recorded before the intent is sent, so any image the camera saves has a
                // DATE_TAKEN later than this and older images are rejected.
                dateCameraIntentStarted = new Date();
                final Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                if (useDeprecatedMethod) {
                    final String fileName = System.currentTimeMillis() + ".jpg";
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    // The insert returns the content Uri of a new, still-empty image row whose
                    // TITLE is the millisecond-based file name; the camera writes the picture into
                    // it through EXTRA_OUTPUT.
                    preDefinedCameraUri = mActivity.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            preDefinedCameraUri);
                }
                // The same literal request code is tested in onActivityResult, so both must change
                // together.
                mActivity.startActivityForResult(cameraIntent,
                        10208);

            } catch (final ActivityNotFoundException e) {
                // Only ActivityNotFoundException, thrown when no app handles ACTION_IMAGE_CAPTURE,
                // is handled here; it is logged and then reported as onCouldNotTakePhoto.
                if (mCameraIntentHelperCallback != null) {
                    mCameraIntentHelperCallback.logException(e);
                    mCameraIntentHelperCallback.onCouldNotTakePhoto();
                }
            }
        } else {
            onSdCardNotMounted();
        }
    }

    /**
     * Handles the result of the camera activity started by {@link #startCameraIntent()}.
     */
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Results for other request codes are ignored, so the host can forward every result to
        // this method.
        if (requestCode == 10208) {
            onCameraIntentResult(requestCode, resultCode, data);
        }

    }


    private void onCameraIntentResult(final int requestCode,
                                      final int resultCode, final Intent data) {
        // Only RESULT_OK looks for a photo; RESULT_CANCELED and any other code both end in
        // onCanceled.
        if (resultCode == Activity.RESULT_OK) {

            Cursor cursor = null;
            // Cleared so a Uri from an earlier capture cannot be reported again.
            photoUri = null;

            try {

                final String[] projection = new String[]{MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.Media.DATE_TAKEN};

                // newest images first
                cursor = mActivity.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media._ID + " DESC");

                // Rows are sorted by _ID descending, so the first row is the most recently
                // inserted image and the second is the one before it. Any exception in this block,
                // including one from an empty or null result, is logged and the fallbacks below
                // still run.
                cursor.moveToFirst();

                // With no images at all, photoUri stays null and the intent data and pre-inserted
                // Uri are tried instead.
                if (!cursor.isAfterLast()) {

                    final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    final String firstPath = cursor.getString(dataColumn);
                    photoUri = Uri.fromFile(new File(firstPath));
                    if (photoUri != null) {

                        final int dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                        final long firstDateTakenInMillis = cursor.getLong(dateTakenColumn);
                        final Date firstDateTaken = new Date(firstDateTakenInMillis);
                        // Example: launch at 1000 ms and the newest image taken at 900 ms means it
                        // predates this capture, so photoUri is cleared; a photo taken at 1200 ms
                        // is kept and its orientation becomes rotateXDegrees.
                        if (firstDateTaken.after(dateCameraIntentStarted)) {
                            final int dateOrientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                            rotateXDegrees = cursor.getInt(dateOrientationColumn);
                        } else {
                            photoUri = null;
                        }
                    }

                    // A second image newer than the launch is treated as another copy of the same
                    // capture and remembered for deletion.
                    final boolean moveToNext = cursor.moveToNext();
                    if (moveToNext) {
                        if (!cursor.isAfterLast()) {
                            final int dataColumn2 = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            final String secondPath = cursor.getString(dataColumn2);

                            final int dateTakenColumn2 = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                            final long secondDateTakenInMillis = cursor.getLong(dateTakenColumn2);
                            final Date secondDateTaken = new Date(secondDateTakenInMillis);
                            if (secondDateTaken.after(dateCameraIntentStarted)) {
                                photoUriIn3rdLocation = Uri.fromFile(new File(secondPath));
                            }
                        }
                    }
                }

            } catch (final Exception e) {
                if (mCameraIntentHelperCallback != null) {
                    mCameraIntentHelperCallback.logException(e);
                }
            } finally {
                // Closed in finally so the cursor is released whether the query succeeded or
                // threw.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // First fallback: the Uri in the returned intent; data may be null, and the resulting
            // exception just leaves photoUri null.
            if (photoUri == null) {
                try {
                    photoUri = data.getData();
                } catch (final Exception e) {
                    // the camera app may return no data
                }
            }

            // Second fallback: the Uri inserted before launch, which is null when the device check
            // skipped that step.
            if (photoUri == null) {
                photoUri = preDefinedCameraUri;
            }

            // When the chosen Uri points at a zero-byte or nonexistent file and a pre-inserted Uri
            // exists, the two are swapped. The empty one then becomes the deletion candidate; for
            // example, a content Uri taken as a file path has length 0 and is replaced by the
            // pre-inserted Uri.
            try {
                // if we have a valid photoUri and default output uri, but photoUri is zero
                // bytes, try to use output uri instead
                if (photoUri != null && new File(photoUri.getPath()).length() <= 0 && preDefinedCameraUri != null) {
                    final Uri tmpUri = photoUri;
                    photoUri = preDefinedCameraUri;
                    preDefinedCameraUri = tmpUri;
                }
            } catch (final Exception e) {
            }

            // resolve content uris to file uris
            photoUri = getFileUriFromContentUri(photoUri);
            // Both are turned into file Uris so that the equality checks below and in
            // deletePhotoInOtherLocations compare the same kind of Uri.
            preDefinedCameraUri = getFileUriFromContentUri(preDefinedCameraUri);
            try {
                if (photoUriIn3rdLocation != null) {
                    // The third candidate is dropped when it matches either other Uri, so the
                    // reported photo is never deleted and no file is offered for deletion twice.
                    if (photoUriIn3rdLocation.equals(photoUri)
                            || photoUriIn3rdLocation.equals(preDefinedCameraUri)) {
                        photoUriIn3rdLocation = null;
                    } else {
                        photoUriIn3rdLocation = getFileUriFromContentUri(photoUriIn3rdLocation);
                    }
                }
            } catch (final Exception e) {
            }

            // Exactly one of found or not found is reported per successful result.
            if (photoUri != null) {
                onPhotoUriFound();
            } else {
                onPhotoUriNotFound();
            }

            // Cleanup runs after the report, whether or not a photo Uri was found.
            deletePhotoInOtherLocations();

        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (mCameraIntentHelperCallback != null) {
                mCameraIntentHelperCallback.onCanceled();
            }
        } else {
            if (mCameraIntentHelperCallback != null) {
                mCameraIntentHelperCallback.onCanceled();
            }
        }
    }

    private void deletePhotoInOtherLocations() {
        // Any candidate that differs from the reported photo, such as the pre-inserted row when
        // the newest-image query picked another file, is handed to the callback to delete; this
        // can happen twice per result.
        if (preDefinedCameraUri != null && !preDefinedCameraUri.equals(photoUri)) {
            if (null != mCameraIntentHelperCallback) {
                mCameraIntentHelperCallback.deletePhotoWithUri(preDefinedCameraUri);
            }
        }
        if (photoUriIn3rdLocation != null && !photoUriIn3rdLocation.equals(photoUri)) {
            if (null != mCameraIntentHelperCallback) {
                mCameraIntentHelperCallback.deletePhotoWithUri(photoUriIn3rdLocation);
            }
        }
    }


    private void onPhotoUriFound() {
        if (mCameraIntentHelperCallback != null) {
            // The launch date and rotation are passed along so the callback can place and orient
            // the photo.
            mCameraIntentHelperCallback.onPhotoUriFound(dateCameraIntentStarted, photoUri, rotateXDegrees);
        }
    }

    private void onPhotoUriNotFound() {
        if (mCameraIntentHelperCallback != null) {
            mCameraIntentHelperCallback.onPhotoUriNotFound();
        }
    }

    private void onSdCardNotMounted() {
        if (mCameraIntentHelperCallback != null) {
            mCameraIntentHelperCallback.onSdCardNotMounted();
        }
    }

    /**
     * Resolves a content Uri to a file Uri by reading the MediaStore DATA column of its row. A
     * null input returns null, and any non-content Uri or any failure, such as an empty result,
     * returns the input unchanged.
     */
    private Uri getFileUriFromContentUri(final Uri fileUri) {

        if (fileUri != null) {

            Cursor cursor = null;

            try {
                // The scheme is detected by string prefix; file Uris skip the query entirely.
                if (fileUri.toString().startsWith("content")) {
                    final String[] projection = new String[]{MediaStore.Images.Media.DATA};
                    cursor = mActivity.getContentResolver().query(fileUri,
                            projection, null, null, null);
                    // If the row is missing, getString throws and the catch returns the original
                    // Uri.
                    cursor.moveToFirst();
                    final int columnIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    final String resultPath = cursor.getString(columnIndex);
                    return Uri.fromFile(new File(resultPath));
                }
            } catch (final Exception e) {
                // fall back to the original uri
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return fileUri;
    }
}
