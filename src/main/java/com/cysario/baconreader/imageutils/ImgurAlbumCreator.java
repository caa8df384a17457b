package com.cysario.baconreader.imageutils;

import android.util.Log;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.utils.JacksonMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Collects uploaded images and turns them into one link on the calling thread: a single image
 * gives its page link, several give a new anonymous album.
 */
public class ImgurAlbumCreator {
	private static final String TAG = "ImgurAlbumCreator";

	private final List<ImgurUpload.Image> images = new ArrayList<>();

	public void addImageId(ImgurUpload.Image image) {
		images.add(image);
	}

	/**
	 * Returns null when there is nothing to link or the album could not be created.
	 */
	public String execute() {
		if (images.isEmpty()) return null;
		if (images.size() == 1) return "https://imgur.com/" + images.get(0).id;

		// anonymous albums are built from the images' delete hashes; ids go along for accounts
		List<String[]> params = new ArrayList<>();
		for (ImgurUpload.Image image : images) {
			params.add(new String[] { "ids[]", image.id });
			params.add(new String[] { "deletehashes[]", image.deletehash });
		}
		try {
			String result = ImgurHandler.apiRequest(BaconReader.getApplication(), RequestMethod.POST, "album", params);
			ImgurHandler.ApiResponse<ImgurUpload.Image> album = JacksonMapper.parseJson(result, new TypeReference<ImgurHandler.ApiResponse<ImgurUpload.Image>>() { });
			if (album == null || album.data == null || album.data.id == null) return null;
			return "https://imgur.com/a/" + album.data.id;
		} catch (Exception e) {
			Log.w(TAG, "album creation failed", e);
			return null;
		}
	}
}
