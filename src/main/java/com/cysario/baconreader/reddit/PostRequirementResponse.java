package com.cysario.baconreader.reddit;

/**
 * Answer of api/v1/{subreddit}/post_requirements.json. Its caller reads nothing from it.
 */
public class PostRequirementResponse {
}
