package com.cysario.baconreader;

import android.net.Uri;

import java.util.Date;

/**
 * No method is called if the helper was built with a null callback.
 */
public interface CameraIntentHelperCallback {
    /**
     * Called to delete photo located in other locations. May be called multiple times if multiple
     * locations have been found.
     */
    public void deletePhotoWithUri(Uri uri);

    /**
     * Called on every exception that is shielded against normal behavior. This method can be used
     * to record unintent behaviour.
     */
    public void logException(Exception e);

    /**
     * Called if intent has been canceled.
     */
    public void onCanceled();

    /**
     * Called, if no app can handle the intent.
     */
    public void onCouldNotTakePhoto();

    /**
     * photoUri is a file uri whenever its content uri could be resolved. rotateXDegrees is the
     * media store orientation of a newly found image, otherwise the helper's previous value.
     */
    public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int
            rotateXDegrees);

    /**
     * Called, if the photo URI could not be found.
     */
    public void onPhotoUriNotFound();

    /**
     * Called, if SD card is not mounted.
     */
    public void onSdCardNotMounted();

}
