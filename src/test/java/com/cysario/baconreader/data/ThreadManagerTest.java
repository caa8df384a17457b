/*
 * Loads one post's comment thread through ThreadManager, then expands its trailing "more" row with
 * loadMore, waiting on a TaskResult for each call. The first result must carry the post's title
 * and five items. The first item is a comment with a known body, the item at index 3 is at level
 * 3, and the last is a MoreItem counting six replies. Expanding that row must return ten items,
 * every one a CommentItem. Any session is logged out first, so both calls are anonymous.
 */
package com.cysario.baconreader.data;

import com.cysario.baconreader.TaskResult;
import com.cysario.baconreader.reddit.More;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: a post's comments load, and a "more" row expands into the replies it stands for. */
@RunWith(RobolectricTestRunner.class)
public class ThreadManagerTest {
	private final Object caller = new Object();

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void anonymous() throws Exception {
		TaskResult.freshTasks();
		if (SessionManager.hasCurrent()) SessionManager.logoutAll(RuntimeEnvironment.getApplication());
	}

	@Test
	public void commentsAndMoreChildren() throws Exception {
		ThreadKey key = new ThreadKey("p1sun", "confidence", null, 0, 4);
		TaskResult<ThreadManager.CommentData> first = new TaskResult<>();
		ThreadManager.loadThread(RuntimeEnvironment.getApplication(), caller, key, ThreadManager.LOAD_REPLACE, first);
		first.await();
		assertNull(first.error);
		assertEquals("Sunset over the bay", first.value.link.title);

		// four comments fit the limit; the other top-level replies wait behind one "more"
		int size = first.value.items.size();
		assertEquals(5, size);
		ThreadItem.CommentItem top = (ThreadItem.CommentItem) first.value.items.get(0);
		assertEquals("Beautiful colours!", top.comment.body);
		assertEquals(3, first.value.items.get(3).level);
		// The more row is read from the last index, size - 1, which is 4 here because it follows
		// the four comments the limit allows.
		More more = ((ThreadItem.MoreItem) first.value.items.get(size - 1)).more;
		assertEquals(6, more.count);

		TaskResult<ThreadManager.CommentData> expanded = new TaskResult<>();
		ThreadManager.loadMore(RuntimeEnvironment.getApplication(), caller, key, more, expanded);
		expanded.await();
		assertNull(expanded.error);
		assertEquals(10, expanded.value.items.size());
		for (ThreadItem item : expanded.value.items) assertTrue(item instanceof ThreadItem.CommentItem);
	}
}
