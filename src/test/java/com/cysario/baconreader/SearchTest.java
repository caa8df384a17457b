package com.cysario.baconreader;

import static com.cysario.baconreader.JobUi.shownTitles;
import static com.cysario.baconreader.JobUi.siteTitles;
import static com.cysario.baconreader.JobUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 9: search posts in a subreddit from the front page's menu, sort the results, keep and clear saved searches, search subreddits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp") // a phone's screen, as StartApp uses
public class SearchTest {
	@Before
	public void fresh() throws Exception {
		TaskResult.freshTasks();
	}

	@Test
	public void searchPostsSavedSearchesAndSubreddits() throws Exception {
		Activity main = JobUi.launch(MainActivity.EXTRA_REDDITID, "pics").get();
		waitFor("r/pics", () -> shownTitles(main).size() > 0);
		shadowOf(main).clickMenuItem(R.id.action_search);
		Activity search = JobUi.next(main);
		ListView list = search.findViewById(R.id.listView);
		EditText box = search.findViewById(R.id.toolbarEdit);

		// a slip: the text typed is wiped again; an empty box offers no search, only the (no) saved searches
		box.setText("x");
		box.setText("");
		assertEquals(0, list.getAdapter().getCount());

		// "the" in this subreddit (pics): posts search with restrict_sr, then top of the past day
		box.setText("the");
		assertEquals("THIS SUBREDDIT", JobUi.texts(list.getAdapter().getView(2, null, list)).get(0));
		list.performItemClick(null, 2, 2);
		Activity results = JobUi.next(search);
		List<String> found = siteTitles("https://www.reddit.com/r/pics/search.json?q=the&restrict_sr=on");
		waitFor("the results", () -> shownTitles(results).contains("Sunset over the bay"));
		assertEquals(found, shownTitles(results));
		assertTrue(found.toString(), found.contains("Three photos from the trip") && !found.contains("City council votes on the new bridge"));
		results.findViewById(R.id.sortLayout).performClick();
		JobUi.pick("Top");
		JobUi.pick("Past 24 hours");
		List<String> topDay = siteTitles("https://www.reddit.com/r/pics/search.json?q=the&restrict_sr=on&sort=top&t=day");
		waitFor("today's results", () -> shownTitles(results).size() > 0 && !shownTitles(results).contains("Three photos from the trip"));
		assertEquals(topDay, shownTitles(results));
		assertTrue(topDay.toString(), topDay.size() < found.size());

		// the search was kept: the search screen lists it under the clear row, which empties the list
		shadowOf(results).clickMenuItem(R.id.action_search);
		Activity again = JobUi.next(results);
		ListView saved = again.findViewById(R.id.listView);
		assertEquals(2, saved.getAdapter().getCount());
		List<String> row = JobUi.texts(saved.getAdapter().getView(1, null, saved));
		assertEquals("the reddit:pics", row.get(0));
		assertEquals("Posts in subreddit", row.get(1));
		saved.performItemClick(null, 0, 0);
		assertEquals(0, saved.getAdapter().getCount());
		assertEquals(0, Preferences.getSavedSearches().length);

		// subreddits: "pic" over all subreddits, then pick the one found
		((EditText) again.findViewById(R.id.toolbarEdit)).setText("pic");
		saved.performItemClick(null, 0, 0);
		Intent asked = shadowOf(again).getNextStartedActivity();
		Activity subs = JobUi.start(asked);
		ListView subsList = JobUi.findList(subs.findViewById(R.id.fragment_container));
		waitFor("subreddits found", () -> names(subsList).contains("pics"));
		assertEquals("[pics]", names(subsList).toString());
		int pics = names(subsList).indexOf("pics");
		subsList.performItemClick(null, pics, pics);
		assertTrue(subs.isFinishing());
		shadowOf(again).receiveResult(asked, shadowOf(subs).getResultCode(), shadowOf(subs).getResultIntent());
		Activity picked = JobUi.next(again);
		List<String> hot = siteTitles("https://www.reddit.com/r/pics/hot.json");
		waitFor("r/pics from the subreddit search", () -> shownTitles(picked).contains("Three photos from the trip"));
		assertEquals(hot, shownTitles(picked));
	}

	/** The subreddits a subreddit list shows, by name. */
	private static List<String> names(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		SubredditAdapter adapter = (SubredditAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getSubreddit(i) != null) out.add(adapter.getSubreddit(i).subreddit.display_name);
		return out;
	}
}
