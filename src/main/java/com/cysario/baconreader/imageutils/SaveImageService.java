/*
 * Downloads the media behind a Reddit link into a folder the user picked through the storage
 * access framework, as an IntentService that handles one intent at a time. onHandleIntent reads
 * the link, target name and folder URI from the intent, and initFile opens or creates the target
 * document. The link then goes to saveGallery for Reddit and Imgur galleries, or to
 * saveSingleMedia for images and videos. Single media is resolved through ImageHelper in getLink
 * before the shared getSingleFile streams each URL into a document, while galleries fetch their
 * item URLs and download them in a loop. Progress, completion and error notifications all post
 * under id 22, and an error notification can carry a Retry action that restarts the service with
 * EXTRA_RETRY set.
 */
package com.cysario.baconreader.imageutils;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.R;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.media.zalnomex.ZalnoMexHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit_gallery.RedditGalleryViewer;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.ExtensionHelperKt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SaveImageService extends IntentService {
    public static final String TAG = "SaveMedia";

    /**
     * IntentService handles one intent at a time on its worker thread, so these fields describe
     * the intent in progress. initFile resets containerLocation, completeFile, pathToImageOnDisk,
     * isAlbum and max for each intent.
     */
    private Link link;
    /**
     * Target name; initFile replaces it with the name read from fileUri when one is found, and
     * saveGallery uses it as the album folder name.
     */
    private String fileName;
    /**
     * Storage-access tree URI of the destination folder; it is passed back unchanged in the retry
     * intent.
     */
    private Uri fileUri;
    private DocumentFile containerLocation; // Folder to save the file
    private DocumentFile completeFile;  // File itself
    private boolean isAlbum;
    /**
     * True when the intent came from the Retry action: a single file is then deleted and
     * rewritten, while gallery items already present are skipped.
     */
    private boolean isRetry;

    private Uri pathToImageOnDisk;
    /**
     * Launcher icon as a bitmap for the notifications' large icon, built once in onCreate and null
     * when it can't be produced.
     */
    private Bitmap largeBitmap;

    /**
     * Sent with every notifyUI broadcast as EXTRA_DOWNLOADED.
     */
    private int downloaded = 0;
    /**
     * Number of items in the current download: 1 for single media, the gallery size for albums; it
     * scales gallery progress and is printed in the finish notification.
     */
    private int max = 1;

    private NotificationManagerCompat notificationManager;

    /**
     * Timeouts one download may retry before failing; with a limit of 5 a URL gets six attempts in
     * all.
     */
    private final int MAX_RECONNECT = 5;
    /**
     * Retries used so far by the current recursive download chain; reset to 0 as each
     * getSingleFile call exits.
     */
    private int reconnect = 0;

    /**
     * Gates the infoDebug and errorDebug logging.
     */
    private final boolean DEBUG = BaconReader.diagnostics;

    /**
     * Set true when a save path starts and false when resolution yields no URL or is cancelled;
     * onResult shows the cannot-download error whenever it is false.
     */
    private boolean canDownload = false;

    public SaveImageService() {
        super("SaveImageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);

        try {
            // The icon may be a plain bitmap, a vector or an adaptive icon, and only a Bitmap can
            // be passed to setLargeIcon, so each kind is turned into one.
            Drawable icon = AppCompatResources.getDrawable(getBaseContext(), R.mipmap.ic_launcher);
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                largeBitmap = bitmapDrawable.getBitmap();
            } else if (icon instanceof VectorDrawableCompat || icon instanceof VectorDrawable || icon instanceof AdaptiveIconDrawable) {
                // Vector and adaptive icons have to be drawn onto a bitmap
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Without bounds draw paints nothing; the icon fills the whole bitmap at its
                // intrinsic size.
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
                largeBitmap = bitmap;
            } else {
                // Other drawable types leave no large icon, and setLargeIcon then receives null.
                largeBitmap = null;
            }
        } catch (Exception e) {
            // Any failure, for example an icon without an intrinsic size making createBitmap
            // throw, falls back to no large icon.
            largeBitmap = null;
            Log.d(TAG, "Error in decoding large-bitmap");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On Android O and later the service runs in the foreground under id 22, the same id every
        // later notify call uses, so progress and result notices replace this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = getCommonNotifyBuilder()
                    .setContentTitle("Please wait")
                    .setContentText("BaconReader is downloading media")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build();
            startForeground(22, notification);
        }

        // Each extra is read fresh for every intent, including retries sent from the error
        // notification.
        link = intent.getParcelableExtra("EXTRA_LINK");
        fileName = intent.getStringExtra("EXTRA_FILE_NAME");
        fileUri = intent.getParcelableExtra("EXTRA_FILE_URI");
        isRetry = intent.getBooleanExtra("EXTRA_RETRY", false);

        // Reddit-hosted videos are downloaded from their fallback URL, which replaces link.url for
        // every check that follows.
        if (link.isRedditVideo()) {
            link.url = link.media().redditVideo.fallbackUrl;
        }

        infoDebug("Start downloading media");
        infoDebug("isRetry=" + isRetry);
        infoDebug("source=" + link.url);
        infoDebug("fileName=" + fileName);

        // Execution turns an IOException or CustomException from the whole save into an error
        // notification.
        new Execution() {
            @Override
            public void process() throws IOException, SaveImageService.CustomException {
                // Listeners hear of the start before any work; the finished broadcast follows once
                // the branches return.
                notifyUI(false);

                initFile();
                // completeFile is null when initFile failed, and then only the finished broadcast
                // and the foreground stop run.
                if (completeFile != null) {
                    // Gallery checks come first, so a gallery URL never reaches the single-image
                    // path.
                    if (RedditImage.Companion.isGallery(link.url)) {
                        saveGallery(link, ImageHelper.ContentType.REDDIT_GALLERY);
                    } else if (ImgurHandler.isCollection(link.url)) {
                        saveGallery(link, ImageHelper.ContentType.IMGUR_GALLERY);
                    } else if (isImage(link)) {
                        saveSingleMedia(link.url, ImageHelper.ContentType.IMAGE);   // Image only typically has a single one URL
                    } else if (isVideo(link)) {
                        // Reddit videos get a separate file named from the post title plus .mp4,
                        // replacing the one initFile created; an existing file of that name is
                        // reused.
                        if (link.isRedditVideo()) {
                            String fileName = SaveImage.getBaseTitle(link.title, 20) + ".mp4";
                            if (completeFile.isFile() && completeFile.exists()) {
                                completeFile.delete();
                            }
                            DocumentFile existingFile = containerLocation.findFile(fileName);
                            if (existingFile != null && existingFile.exists()) {
                                completeFile = existingFile;
                            } else {
                                String mimeType = ExtensionHelperKt.getMimeType(fileName);
                                if (TextUtils.isEmpty(mimeType))
                                    mimeType = "video/mp4";

                                completeFile = containerLocation.createFile(mimeType, fileName);
                            }
                        }
                        String videoUrl = SaveImage.getVideoFilename(link.url);
                        saveSingleMedia(videoUrl, ImageHelper.ContentType.VIDEO);
                    } else {
                        // Content no handler recognises gets no download: the document initFile
                        // created is removed and no finish or error notification is shown here.
                        if (completeFile.exists()) {
                            completeFile.delete();
                        }
                    }
                }

                notifyUI(true);
                // STOP_FOREGROUND_DETACH keeps the last notification under id 22 visible after the
                // service leaves the foreground; stopForeground(false) does the same on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    stopForeground(false);
                }
            }
        }.start();
    }

    /**
     * Resets the per-intent state, then finds or creates the target document inside the chosen
     * folder.
     */
    private void initFile() {
        try {
            containerLocation = null;
            completeFile = null;
            pathToImageOnDisk = null;
            isAlbum = false;
            max = 1;

            // A name read from fileUri wins over EXTRA_FILE_NAME and is written back to fileName,
            // so later steps and the retry intent use it.
            String uri = ExtensionHelperKt.getFileNameFromUri(getBaseContext(), fileUri);
            String title;
            if (TextUtils.isEmpty(uri)) {
                title = fileName;
            } else {
                title = uri;
                fileName = title;
            }

            // Retrieve selected file and create the file to write
            containerLocation = DocumentFile.fromTreeUri(getBaseContext(), fileUri);
            // An existing entry with the same name is reused, which is what lets a retry find
            // files already written.
            completeFile = containerLocation.findFile(title);
            if (completeFile == null) {
                String mimeType = ExtensionHelperKt.getMimeType(fileName);
                if (TextUtils.isEmpty(mimeType)) {
                    if (fileName.split("\\.").length > 1)
                        mimeType = "image/*";
                    else mimeType = "vnd.android.document/directory";
                }

                completeFile = containerLocation.createFile(mimeType, title);
            }
            pathToImageOnDisk = completeFile.getUri();
        } catch (Exception e) {
            // Any failure gives a non-repeatable error notification; when it came before
            // completeFile was assigned, completeFile stays null and onHandleIntent skips the
            // save.
            FlurryHelper.logEvent("Error_Opening_Document_File_4_Save");
            ExtensionHelperKt.log("targetSDK30", "SaveImageService" + " NO Crash | Only Logging | Unable to open Document-file for saving", true);
            FirebaseCrashlytics.getInstance().recordException(e);
            showErrorNotification("Unable to open the image storage location", false);
        }
    }


    /**
     * Direct link to image or picture in a social network
     */
    private boolean isImage(Link link) {
        // Reddit videos and URLs ImageHelper classes as video are excluded here, so they reach
        // isVideo instead.
        return ImageHelper.canResolve(link.url) && !ImageHelper.isVideo(link.url) && !link.isRedditVideo();
    }

    /**
     * Direct link to video or video post in a social network
     */
    private boolean isVideo(Link link) {
        return ImgurHandler.isVideo(link.url) || ZalnoMexHandler.isZalnoMex(link.url) || link.isRedditVideo();
    }

    /**
     * Prepares completeFile for one image or video and hands the URL to getLink; the download and
     * result notification happen in getLink's callbacks.
     */
    private void saveSingleMedia(String url, ImageHelper.ContentType type) {
        infoDebug("Downloading Single: " + type);

        try {
            canDownload = true;

            // If we retry download we need to delete existing single file
            if (isRetry) {
                completeFile.delete();
            }

            // Create the file if it doesn't exist yet
            if (!completeFile.exists()) {
                // The MIME type comes from the source URL; when none can be derived, the content
                // type picks image/jpg or video/mp4.
                String mimeType = ExtensionHelperKt.getMimeType(url);
                if (TextUtils.isEmpty(mimeType)) {
                    if (type == ImageHelper.ContentType.IMAGE) {
                        mimeType = "image/jpg";
                    } else if (type == ImageHelper.ContentType.VIDEO) {
                        mimeType = "video/mp4";
                    }
                }
                completeFile = containerLocation.createFile(mimeType, fileName);
            }

            showSingleProgressNotification("Please wait", "BaconReader is downloading media");
            // Only the document's name is passed on; getSingleFile looks it up again in the folder
            // and may change its extension.
            getLink(url, containerLocation, completeFile.getName());
        } catch (Exception e) {
            // Exceptions here are only printed, so no error notification is shown for them.
            e.printStackTrace();
        }
    }

    /**
     * Returns the item URLs of an Imgur collection or a Reddit gallery, null when fetching throws
     * IOException, and an empty list for any other content type.
     */
    private List<String> getGalleryItems(Link link, ImageHelper.ContentType type) {
        List<String> galleryItems = new ArrayList<>();
        try {
            if (type == ImageHelper.ContentType.IMGUR_GALLERY) {
                galleryItems = ImgurHandler.getCollectionInBackground(this, link.url);
            } else if (type == ImageHelper.ContentType.REDDIT_GALLERY) {
                List<RedditImage> imgurItems = RedditGalleryViewer.getGalleryImages(link);
                for (RedditImage item : imgurItems) {
                    galleryItems.add(item.getLink());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return galleryItems;
    }

    /**
     * Retrieve all images from an Imgur or Reddit gallery.
     * Download images one by one and refresh notification progress each time when one image was downloaded
     */
    private void saveGallery(Link link, ImageHelper.ContentType type) {
        infoDebug("Downloading Gallery/Album: " + type);

        try {
            isAlbum = true;
            canDownload = true;

            // The album is a subfolder named fileName; a plain file that initFile created under
            // that name is replaced by a directory.
            if (!completeFile.isDirectory()) {
                completeFile.delete();
                completeFile = containerLocation.createDirectory(fileName);
            }

            showSingleProgressNotification("Please wait", "BaconReader is getting a list of pictures");
            List<String> galleryItems = getGalleryItems(link, type);

            if (galleryItems == null || galleryItems.size() <= 0) {
                // An empty gallery stops here without onResult, so no finish notification is
                // shown, and an error notification only when the list could not be fetched.
                // Returning also avoids dividing by a max of 0 in showProgressNotification.
                stopForeground(true);
                if (galleryItems == null) {
                    showErrorNotification("Check internet connection and the image storage location", true);
                }
                return;
            }

            Uri albumUri = completeFile.getUri();
            max = galleryItems.size();
            showProgressNotification(0, max);

            infoDebug("album desination=" + albumUri);
            infoDebug("images in album=" + max);

            String imageName = null;
            String firstImage = galleryItems.get(0);
            // The extension, dot included, comes from the first URL only, e.g. '.jpg' from
            // '.../abc.jpg'; getSingleFile later swaps in each item's own extension. A first URL
            // with no dot makes substring throw, which ends in the retryable error notification.
            String ext = firstImage.substring(firstImage.lastIndexOf("."), firstImage.length());    // extension with dot
            if (!TextUtils.isEmpty(link.title)) {
                // convert Title to String like fileName = 'String-Of-The-Title(1).jpg'
                imageName = SaveImage.getBaseTitle(link.title, 30) + "(%d)" + (ext);
            }

            // i indexes the URLs and numbers the file names, while j counts processed items,
            // skipped ones included, for the progress bar.
            for (int i = 0, j = 0; i < galleryItems.size(); i++) {
                String item = galleryItems.get(i);

                // Default fileName to save image
                String fileName = SaveImage.getFileName(item);

                // If we have title for the gallery we will use it in title format for each photo
                //  so now fileName = 'String-Of-The-Title(1).jpg'
                if (!TextUtils.isEmpty(imageName)) {
                    // With imageName 'Title(%d).jpg' the third item (i = 2) becomes
                    // 'Title(3).jpg'.
                    fileName = String.format(imageName, (i + 1));
                }

                boolean isSkip = false;

                // If we retry download, check if such file was already downloaded
                if (isRetry) {
                    DocumentFile file = completeFile.findFile(fileName);
                    if (file != null && file.exists()) {
                        isSkip = true;
                    }
                }

                infoDebug("Start download image " + (j + 1) + "/" + max);
                infoDebug("Is skip=" + isSkip);

                if (!isSkip) {
                    // A CustomException or IOException here stops the remaining items and lands in
                    // the catch below with a retryable error notification.
                    getSingleFile(item, completeFile, fileName);
                }

                // Skipped items advance the progress bar as well, so a retried album still ends at
                // max of max.
                showProgressNotification(++j, max);
            }

            pathToImageOnDisk = completeFile.getUri();
            // With isAlbum set, onResult shows the finish notification without an Open images
            // action.
            onResult(true);
        } catch (Exception e) {
            Log.e(TAG, "saveGallery: Exception while saving file - ", e);
            showErrorNotification("Check internet connection and the image storage location", true);
        }
    }

    /**
     * Shows the outcome of a download: the cannot-download error when canDownload is false,
     * otherwise the finish notification, and that one only on success.
     */
    private void onResult(boolean isSuccess) {
        if (canDownload) {
            Uri pathToImage = null;

            // Only a single file supplies a URI for the Open images action; albums pass null.
            if (!isAlbum) {
                pathToImage = completeFile.getUri();
                completeFile.getUri();
            }

            if (isSuccess) {
                showFinishNotification(pathToImage);
            }
        } else {
            showErrorNotification("This content can't be downloaded", false);
        }
    }

    /**
     * Resolves the source through ImageHelper; onResolved downloads the resolved URL under
     * fileName into storageImage and reports through onResult, while onCancel reports failure.
     */
    private void getLink(String source, DocumentFile storageImage, final String fileName) {
        ImageHelper.resolve(this, source, new ImageHelper.ImageHelperListener() {
            @Override
            public void onQueued() {

            }

            @Override
            public void onResolved(final ImageHelper.ResolvedUrl result) {
                new Execution() {
                    @Override
                    public void process() throws IOException, CustomException {
                        String source;
                        String file = fileName;

                        // A resolver result without a URL falls back to the link's own URL.
                        if (result.url != null) {
                            source = result.url;
                        } else {
                            source = link.url;
                        }

                        // Imgur videos take their lowercased name from the rebuilt video URL.
                        // Zalnomex keeps the base of fileName and the URL's extension: "My-Post.gif"
                        // and ".../abc.mp4" give "My-Post.mp4". In both cases the entry under the
                        // old name is deleted.
                        if (result.type.equals(ImageHelper.ContentType.VIDEO)) {
                            if (ImgurHandler.isImgur(source)) {
                                // Build the video link by hand
                                source = SaveImage.getVideoFilename(source);
                                Uri uri = Uri.parse(source);
                                file = uri.getLastPathSegment().toLowerCase();
                                completeFile.delete();
                            } else if (ZalnoMexHandler.isZalnoMex(source)) {
                                Uri uri = Uri.parse(source);
                                file = uri.getLastPathSegment().toLowerCase();
                                String ext = file.substring(file.indexOf("."), file.length());
                                String baseName = fileName.substring(0, fileName.indexOf("."));

                                file = baseName + ext;
                                completeFile.delete();

                                source = result.url;
                            }
                        }

                        // A null source leaves nothing to fetch: the target is deleted, and
                        // onResult, seeing canDownload false, shows 'This content can't be
                        // downloaded'.
                        if (source != null) {
                            canDownload = true;
                            getSingleFile(source, storageImage, file);
                        } else {
                            canDownload = false;
                            completeFile.delete();
                        }
                        // This is reached only when getSingleFile returned normally; its
                        // exceptions go to Execution's error notification instead.
                        onResult(true);
                    }
                }.start();
            }

            @Override
            public void onCancel(String message) {
                canDownload = false;
                onResult(false);
            }
        });
    }

    /**
     * Carries an error code that Execution.start maps to the text of the error notification;
     * creating one logs the cause's message in diagnostics mode and prints its stack trace.
     */
    private class CustomException extends Exception {
        public String message;
        public int error;

        private static final int ERROR_RESPONSE_NOT_SUCCESS = 0;
        private static final int ERROR_RESPONSE_TIMEOUT = 1;

        public CustomException(Throwable cause, int error) {
            super(cause);
            this.error = error;
            errorDebug(cause.getMessage());
            cause.printStackTrace();
        }
    }

    /**
     * Finds or creates fileName in storageImage with the extension the URL dictates, then
     * downloads, first from the URL without its query and then from the full URL.
     */
    private void getSingleFile(String source, DocumentFile storageImage, String fileName) throws IOException, CustomException {
        // Cut off query parameters and take the file extension from the link
        String newUrl = source.contains("?")
                ? (source.substring(0, source.lastIndexOf("?")))
                : source;

        // Reddit videos keep the name they were given; other names take the extension after the
        // URL's last dot, so 'Title(2).jpg' with '.../x.png?w=640' becomes 'Title(2).png'.
        if (!link.isRedditVideo() && newUrl.contains(".")) {
            String ext = newUrl.substring(newUrl.lastIndexOf("."), newUrl.length());
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ext;
        }

        // An existing file of that name is written over rather than duplicated; a new file whose
        // MIME type is unknown is created as image/jpg.
        DocumentFile file = storageImage.findFile(fileName);
        if (file == null) {
            String mimeType = ExtensionHelperKt.getMimeType(fileName);
            if (TextUtils.isEmpty(mimeType))
                mimeType = "image/jpg";
            file = storageImage.createFile(mimeType, fileName);
        }

        boolean isDownloaded = getSingleFile(newUrl, file);
        infoDebug("Successfully download=" + isDownloaded);

        // A failed attempt on the stripped URL is repeated with the original source, query
        // included; if that fails too, ERROR_RESPONSE_NOT_SUCCESS is thrown.
        if (!isDownloaded) {
            boolean isDownloadedRetry = getSingleFile(source, file);
            if (!isDownloadedRetry) {
                throw new CustomException(new Throwable(), CustomException.ERROR_RESPONSE_NOT_SUCCESS);
            }
        }
    }

    /**
     * Streams one URL into the document and returns true on HTTP 200, false on any other status or
     * a non-HTTP connection; timeouts retry recursively up to MAX_RECONNECT.
     */
    private boolean getSingleFile(String source, DocumentFile file) throws IOException, CustomException {
        URL url = new URL(source);
        RestClient.checkConnectivity(this);
        infoDebug("Download from " + source + " to " + file.getUri());
        URLConnection con = url.openConnection();
        if (con instanceof HttpURLConnection) {
            InputStream is = null;
            OutputStream output = null;
            HttpURLConnection httpconn = null;
            try {
                httpconn = (HttpURLConnection) con;
                // A 15-second read timeout bounds each stall and raises the SocketTimeoutException
                // handled below.
                httpconn.setReadTimeout(15000);
                try {
                    httpconn.getResponseCode();
                } finally {
                    // Any status other than 200 ends this attempt with false, leaving the caller
                    // to retry or fail.
                    if (httpconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        httpconn.disconnect();
                        return false;
                    }
                }

                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = con.getInputStream();

                    int read;
                    // Copies in 20000-byte chunks until read returns -1 at the end of the stream.
                    int BUFFER_SIZE = 20000;
                    byte[] bytes = new byte[BUFFER_SIZE];

                    Uri uri = file.getUri();
                    // Storage-access documents are written through the content resolver using the
                    // document URI, not a file path.
                    output = getContentResolver().openOutputStream(uri);
                    while ((read = is.read(bytes, 0, BUFFER_SIZE)) != -1) {
                        output.write(bytes, 0, read);
                    }

                    is.close();
                    output.flush();
                    output.close();

                    String size = Formatter.formatShortFileSize(this, file.length());
                    infoDebug("Size of downloaded file is " + size);

                    return true;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                // Each timeout recurses with reconnect one higher: attempts run with 0 through 5,
                // and the sixth timeout, seeing 5, throws ERROR_RESPONSE_TIMEOUT.
                if (reconnect >= MAX_RECONNECT) {
                    throw new CustomException(e, CustomException.ERROR_RESPONSE_TIMEOUT);
                }

                reconnect++;
                infoDebug("Try to reconnect #" + reconnect);
                return getSingleFile(source, file);
            } finally {
                // Runs on every exit: both streams and the connection are closed, and reconnect
                // returns to 0 so the next download starts with a full allowance.
                closeQuietly(is);
                closeQuietly(output);
                if (httpconn != null) {
                    httpconn.disconnect();
                }
                reconnect = 0;
            }
        }
        return false;
    }

    /**
     * Broadcasts SaveImageService_ACTION_NAME with whether the download has finished and the
     * downloaded count, for any receiver registered for that action.
     */
    private void notifyUI(boolean isFinished) {
        Intent intent = new Intent();
        intent.setAction("SaveImageService_ACTION_NAME");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("EXTRA_IS_FINISHED", isFinished);
        intent.putExtra("EXTRA_DOWNLOADED", downloaded);
        sendBroadcast(intent);
    }

    private void infoDebug(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private void errorDebug(String msg) {
        if (DEBUG && msg != null) Log.e(TAG, msg);
    }

    /**
     * Close errors are swallowed so cleanup in getSingleFile's finally cannot replace its return
     * value or exception.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Base builder for every notification on the 'Download media' channel; callers override title,
     * text and ongoing state, and all post under id 22.
     */
    private NotificationCompat.Builder getCommonNotifyBuilder() {
        return new NotificationCompat.Builder(this, "Download media")
                .setContentTitle("Progress")
                .setOnlyAlertOnce(true)
                .setTicker("showSingleProgressNotification")
                .setSmallIcon(R.drawable.ic_action_file_file_download)
                .setColor(ContextCompat.getColor(this, R.color.ltPrimaryDark))
                .setLargeIcon(largeBitmap);
    }

    private void showSingleProgressNotification(String title, String content) {
        Notification notification = getCommonNotifyBuilder()
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        notificationManager.notify(22, notification);
    }

    /**
     * The percentage is progress over max times 100, truncated: 3 of 8 gives 37.5 and shows 37.
     * max is never 0 here, since saveGallery returns early for empty galleries.
     */
    private void showProgressNotification(int progress, int max) {
        Notification notification = getCommonNotifyBuilder()
                .setContentTitle("Please wait")
                .setContentText("BaconReader is downloading pictures")
                .setTicker("Download started")
                .setAutoCancel(false)
                .setNumber(progress)
                .setProgress(100, (int) (((float) progress / (float) max) * 100), false)
                .setOngoing(false)
                .build();
        notificationManager.notify(22, notification);
    }

    /**
     * Show notification that the download has finished
     */
    private void showFinishNotification(Uri path) {
        // The view intent and Open images action are set up only when a single file's URI is
        // given; for albums the content intent is an empty Intent.
        int isOpenButtonVisible = (path != null) ? 1 : 0;

        final Intent notifyIntent = new Intent();
        if (isOpenButtonVisible == 1) {
            // setDataAndType replaces the data set just before and adds the MIME type guessed from
            // the URI string; the read grant lets the viewing app open the document.
            String type = ExtensionHelperKt.getMimeType(path.toString());
            notifyIntent.setAction(Intent.ACTION_VIEW);
            notifyIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            notifyIntent.setData(path);
            notifyIntent.setDataAndType(path, type);
        }

        PendingIntent pendingIntent;
        // Android S and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notifyIntent, 0);
        }

        NotificationCompat.Action actionOpen = null;
        if (isOpenButtonVisible == 1) {
            actionOpen = new NotificationCompat.Action(0, "Open images", pendingIntent);
        }

        String subText = fileName;

        // max 1 gives 'BaconReader downloaded 1 picture', an album of 4 gives '4 pictures'.
        String bigContent = "BaconReader downloaded " + max + " picture" + (max > 1 ? "s" : "");

        PendingIntent pendingIntentShow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentShow = PendingIntent.getActivity(this, 0,
                    notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentShow = PendingIntent.getActivity(this, 0,
                    notifyIntent, 0);
        }

        NotificationCompat.Builder notification = getCommonNotifyBuilder()
                .setContentTitle("Download completed")
                .setTicker("Download completed")
                .setContentText(bigContent)
                .setSubText(subText)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntentShow)
                .setAutoCancel(true)
                .setOngoing(false);

        if (actionOpen != null) {
            notification.addAction(actionOpen);
        }

        notificationManager.notify(22, notification.build());
    }

    /**
     * Show error notification in case if the app can't load images
     */
    private void showErrorNotification(String message, boolean isRepeatable) {

        // The retry intent repeats the original extras with EXTRA_RETRY true, so a retried single
        // file is rewritten and a retried album skips existing items.
        Intent intent = new Intent(this, SaveImageService.class);
        intent.putExtra("EXTRA_LINK", link);
        intent.putExtra("EXTRA_FILE_NAME", fileName);
        intent.putExtra("EXTRA_FILE_URI", fileUri);
        intent.putExtra("EXTRA_RETRY", true);

        PendingIntent pendingIntent;
        // A random request code keeps each retry PendingIntent distinct, so an earlier one's
        // extras are not reused or overwritten.
        int randomCode = new Random().nextInt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(this,
                    randomCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this,
                    randomCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Action actionRetry = null;
        if (isRepeatable) {
            actionRetry = new NotificationCompat.Action(0, "Retry", pendingIntent);
        }

        // Tapping the notification body fires an empty activity intent; only the Retry action
        // restarts the download.
        PendingIntent pendingIntentShow = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentShow = PendingIntent.getActivity(this, 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentShow = PendingIntent.getActivity(this, 0,
                    new Intent(), 0);
        }

        NotificationCompat.Builder notification = getCommonNotifyBuilder()
                .setContentTitle("BaconReader can't download images")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentInfo(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntentShow)
                .setAutoCancel(true)
                .setOngoing(false);

        if (actionRetry != null) {
            notification.addAction(actionRetry);
        }

        notificationManager.notify(22, notification.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        infoDebug("Service destroyed");
    }

    /**
     * Runs a block and turns IOException and CustomException into a retryable error notification;
     * other exceptions are not caught here.
     */
    private abstract class Execution {
        public abstract void process() throws IOException, CustomException;

        public void start() {
            try {
                process();
            } catch (IOException e) {
                e.printStackTrace();
                showErrorNotification("Check internet connection and the image storage location", true);
                errorDebug(e.getMessage() != null ? e.getMessage() : "Can't download files (no internet connection)");
            } catch (CustomException e) {
                e.printStackTrace();
                String message = "Unexpected error";
                // Each error code maps to its message, with 'Unexpected error' for any other code.
                switch (e.error) {
                    case CustomException.ERROR_RESPONSE_NOT_SUCCESS:
                        message = "Remote server not responding";
                        break;
                    case CustomException.ERROR_RESPONSE_TIMEOUT:
                        message = "Socket timeout exception";
                        break;
                }

                errorDebug(e.getMessage() != null ? e.getMessage() : message);
                showErrorNotification(message, true);
            }
        }
    }
}
