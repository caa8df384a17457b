package com.cysario.baconreader.reddit;

import android.content.Context;
import android.text.TextUtils;

import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.utils.JacksonMapper;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Fetches the post behind a site media address (www.reddit.com/video/..., a gallery address),
 * for links whose listing data came without their media.
 */
public class RedditMediaHandler {

	/**
	 * The address is requested and its redirects followed to the post's page, whose JSON form is
	 * then read. The listener gets the post, or null when the address does not lead to one.
	 */
	public static void getLink(final Context context, final String url, Tasks.OnCompleteListener<Link> listener) {
		Tasks.inst().add(new Tasks.Task<Link>(context, listener) {
			@Override
			public Link runTask() throws IOException {
				RestClient restClient = new RestClient();
				restClient.newRequest(url);
				restClient.execute(context, RequestMethod.GET);

				String postLink = !TextUtils.isEmpty(restClient.redirectLocation) ? restClient.redirectLocation : url;
				if (!LinkProcessor.isReddit(postLink)) return null;
				int query = postLink.indexOf('?');
				if (query >= 0) postLink = postLink.substring(0, query);
				if (!postLink.endsWith(".json")) postLink += ".json";

				restClient.newRequest(postLink);
				restClient.execute(context, RequestMethod.GET);
				if (restClient.getResponseCode() < 200 || restClient.getResponseCode() > 299) return null;

				List<Listing> listings = JacksonMapper.parseJson(restClient.getResponse(), new TypeReference<List<Listing>>() {});
				if (listings == null || listings.isEmpty()) return null;
				List<Link> links = listings.get(0).getChildren(Link.class);
				return links.isEmpty() ? null : links.get(0);
			}
		});
	}
}
