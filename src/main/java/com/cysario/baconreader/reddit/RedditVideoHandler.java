/*
 * Resolves a link to a playable Reddit video URL on a background task and reports the result
 * through the given listener.
 */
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

public class RedditVideoHandler {

    public static void getVideoUrl(final Context context, final String url, Tasks.OnCompleteListener<String> listener) {
        Tasks.inst().add(new Tasks.Task<String>(context, listener){
            @Override public String runTask() throws IOException{
                RestClient restClient = new RestClient();
                restClient.newRequest(url);
                restClient.execute(context, RequestMethod.GET);

                // Only a non-empty redirect that LinkProcessor counts as Reddit is followed; in
                // any other case the input url is returned unchanged.
                if (!TextUtils.isEmpty(restClient.redirectLocation) && LinkProcessor.isReddit(restClient.redirectLocation)) {
                    String postLink = restClient.redirectLocation;
                    // Requests the JSON form of the post, so a redirect ending in /post becomes
                    // /post.json.
                    if (!postLink.endsWith(".json")) {
                        postLink += ".json";
                    }
                    restClient.newRequest(postLink);
                    restClient.execute(context, RequestMethod.GET);

                    List<Listing> listings = JacksonMapper.parseJson(restClient.getResponse(), new TypeReference<List<Listing>>() {});
                    // Uses only a response with exactly two listings. The post is taken as the
                    // first child of the first listing, and its fallback video URL is returned
                    // when it is a Reddit video.
                    if (listings != null && listings.size() == 2) {
                        Link link = listings.get(0).getChildren(Link.class).get(0);
                        if (link.isRedditVideo()) {
                            return link.media.redditVideo.fallbackUrl;
                        }
                    }
                }
                return url;
            }
        });
    }
}
