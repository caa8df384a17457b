package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.net.Uri;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.imgur_gallery.ImgurImage;
import com.cysario.baconreader.utils.JacksonMapper;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;

/**
 * Looks up an imgur image page (imgur.com/<id>) through the API and hands back the direct media
 * link: the mp4 for animated images, the image link otherwise.
 */
public class ImgurImageInfo {

	public static void get(Context ctx, final String url, Tasks.OnCompleteListener<String> listener) {
		Tasks.inst().add(new Tasks.Task<String>(ctx, listener) {
			@Override public String runTask() throws IOException {
				String id = Uri.parse(url).getLastPathSegment();
				String result = ImgurHandler.apiRequest(ctx, RequestMethod.GET, "image/" + id, null);
				ImgurHandler.ApiResponse<ImgurImage> info = JacksonMapper.parseJson(result, new TypeReference<ImgurHandler.ApiResponse<ImgurImage>>() { });
				if (info == null || info.data == null) throw new IOException("Unexpected result: imgur image not found");
				return info.data.getLink();
			}
		});
	}
}
