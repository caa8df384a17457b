/*
 * Plain JSON holder for a multi entry: a kind plus data with name, path, visibility, creation
 * time, edit permission and member subreddit names, each wrapped in its own object.
 */
package com.cysario.baconreader.reddit;

import java.util.List;

public class LabeledMulti {
    public LabeledMultiData data;
    public String kind;

    public static class LabeledMultiData {
        public long created_utc;
        public String visibility;
        public String name;
        public List<SubredditName> subreddits;
        public String path;
        public boolean can_edit;
    }

    public static class SubredditName {
        public String name;
    }
}
