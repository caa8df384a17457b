/*
 * Fetches an imgur album, gallery, subreddit gallery or tag page on the Tasks thread and delivers
 * a flat image list on the main thread. execute builds the API path from type, parses the reply
 * into Entry and flattens it with collect. Any exception or empty reply ends in onImageListFailed
 * instead.
 */
package com.cysario.baconreader.imgur_gallery;

import android.os.Handler;
import android.os.Looper;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.utils.JacksonMapper;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the images behind an imgur link through the API in the background and hands the list
 * to the callback on the main thread.
 */
public class ImagesRetriever {

    /**
     * An API item: a single image, an album (images, cover) or a tag page (items).
     */
    public static class Entry extends ImgurImage {
        @JsonProperty("images")
        public List<ImgurImage> images;

        @JsonProperty("items")
        public List<Entry> items;

        @JsonProperty("cover")
        public String cover;
    }

    private final String id;
    private final int type;
    private final GalleryCallback callback;
    /**
     * Used only for subreddit lookups; set it with withSubreddit before execute, or the path
     * contains the text null.
     */
    private String subreddit;

    public ImagesRetriever(String id, int type, GalleryCallback callback) {
        this.id = id;
        this.type = type;
        this.callback = callback;
    }

    public ImagesRetriever withSubreddit(String subreddit) {
        this.subreddit = subreddit;
        return this;
    }

    public void execute() {
        // Bound to the main looper, so execute may be called from any thread and the callback
        // still runs on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Tasks.inst().add(new Runnable() {
            @Override
            public void run() {
                List<ImgurImage> images = null;
                try {
                    String result = ImgurHandler.apiRequest(BaconReader.getApplication(), RequestMethod.GET, getPath(), null);
                    ImgurHandler.ApiResponse<Entry> response = JacksonMapper.parseJson(result, new TypeReference<ImgurHandler.ApiResponse<Entry>>() { });
                    if (response != null && response.data != null) images = collect(response.data);
                } catch (Exception e) {
                    // Swallowing the error leaves images null, which the posted runnable reports
                    // as a failure.
                    e.printStackTrace();
                }
                final List<ImgurImage> list = images;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tag page with an empty items list gives onImageListReady with an empty
                        // list, not a failure.
                        if (list != null) callback.onImageListReady(list);
                        else callback.onImageListFailed();
                    }
                });
            }
        });
    }

    private String getPath() {
        switch (type) {
            case ImgurGalleryViewer.TYPE_ALBUM:
                return "album/" + id;
            // Example: subreddit pics and id abc give gallery/r/pics/abc.
            case ImgurGalleryViewer.TYPE_SUBREDDIT:
                return "gallery/r/" + subreddit + "/" + id;
            case ImgurGalleryViewer.TYPE_TAGS:
                return "gallery/t/" + id;
            default:
                return "gallery/" + id;
        }
    }

    /**
     * Chooses by shape: items means a tag page and images means an album. With neither, the entry
     * is a single image and is returned as the only element.
     */
    private static List<ImgurImage> collect(Entry entry) {
        List<ImgurImage> list = new ArrayList<>();
        if (entry.items != null) {
            // a tag page: albums are shown by their cover image
            for (Entry item : entry.items) {
                if (item.isAlbum && item.cover != null) {
                    ImgurImage cover = new ImgurImage(ImgurHandler.IMAGE_URL + item.cover + ".jpg");
                    cover.id = item.cover;
                    cover.title = item.title;
                    cover.description = item.description;
                    list.add(cover);
                } else if (!item.isAlbum) {
                    list.add(item);
                }
            }
        } else if (entry.images != null) {
            list.addAll(entry.images);
        } else {
            list.add(entry);
        }
        return list;
    }
}
