/*
 * Loads a user's profile page over HTTP and scrapes its trophy markup into a TrophyList. resolve
 * queues a task that fetches the page. The page listener then parses every trophy block with a
 * regex in the background and hands the list to the caller's listener on completion.
 */
package com.cysario.baconreader.data;

import android.app.Activity;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.Trophy;
import com.cysario.baconreader.reddit.TrophyList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrophyHtmlManager {

	public static void resolve(final Activity activity, String username, final Tasks.OnCompleteListener<TrophyList> listener) {
		Tasks.OnCompleteListener<String> pageListener = new Tasks.OnCompleteListener<String>(true) {
			TrophyList list = new TrophyList();
			@Override
			public void processInBackground(String result) {
				list.data = new TrophyList.TrophyListData();
				list.data.trophies = new ArrayList<TrophyList.TrophyThing>();
				// Group 1 is the icon src, group 2 the name and group 4 the optional description,
				// which stays null when the description span is absent.
				Pattern p = Pattern.compile("<img class=\"trophy-icon\" src=\"([^<]*)\" /><br/><span class=\"trophy-name\">([^<]*)</span>(<br/><span class=\"trophy-description\">([^<]*)</span>)?");
				Matcher matcher = p.matcher(result);
				while (matcher.find()) {
					TrophyList.TrophyThing tt = new TrophyList.TrophyThing();
					tt.kind = "t6";
					tt.data = new Trophy();
					if (matcher.group(1) != null) {
						tt.data.icon_40 = "http:"+matcher.group(1);
						// Replaces only the last "40" in the URL, which is the size part.
						tt.data.icon_70 = tt.data.icon_40.replaceFirst("40(?!.*40)", "70");
					}
					tt.data.name = matcher.group(2);
					tt.data.description = matcher.group(4);
					list.data.trophies.add(tt);
				}
			}
			@Override
			public void onComplete(String result) {
				// A page with no matches still completes, with an empty trophy list.
				listener.onComplete(list);
			}
			@Override
			public void onCancel(String reason) {
				listener.onCancel(reason);
			}
		};
		final String url = "http://reddit.com/user/"+username;
		Tasks.inst().add(new Tasks.Task<String>(activity, pageListener) {
			@Override
			public String runTask() throws IOException {
				RestClient rest = new RestClient();
				int status = rest.execute(activity, RequestMethod.GET, url, null, null);
				// Any status outside 200–299 is thrown as an IOException carrying the status and
				// the response message.
				if (status < 200 || status > 299)
					throw new IOException("HTTP " + status + " " + rest.getResponseMessage());
				return rest.getResponse();
			}
		});
	}
	
}
