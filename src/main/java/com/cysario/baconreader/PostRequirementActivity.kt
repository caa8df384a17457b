/*
 * Screen for a subreddit's post requirements: the subreddit name from the intent extras is passed
 * to RedditApi.getSubredditPostRule, and both of its callbacks have empty bodies.
 */
package com.cysario.baconreader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.reddit.PostRequirementResponse
import com.cysario.baconreader.reddit.RedditApi

class PostRequirementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Preferences.setNavigationBarColor(window)
        setContentView(R.layout.activity_post_requirement)
        val bundle = intent.extras
        // Without extras no request is made; if the "subreddit" key is absent, null is passed.
        if (bundle != null)
            getPostRequirements(bundle.getString("subreddit"))
    }

    private fun getPostRequirements(subreddit: String?) {
        RedditApi.getSubredditPostRule(this, subreddit,
            object : Tasks.OnCompleteListener<PostRequirementResponse>() {
                override fun onCancel(reason: String) {
                }

                override fun onComplete(result: PostRequirementResponse?) {
                }
            })
    }
}
