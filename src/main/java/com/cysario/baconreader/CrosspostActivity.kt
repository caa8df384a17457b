/*
 * Lets the user crosspost an existing link, received as an intent extra, into another subreddit
 * with an editable title, optional flair, and NSFW and inbox-reply flags. The subreddit and flair
 * are chosen in separate picker activities, and their results come back through onActivityResult
 * to fill the form and the flair fields. Sending checks the form, hides the keyboard, shows
 * progress and calls RedditApi.submitCrosspost. On success it opens DetailActivity for the new
 * post and finishes; otherwise it shows an error dialog or a toast. Flair can only be picked once
 * the subreddit field is filled, because the flair picker reads that field.
 */
package com.cysario.baconreader

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.widget.ContentLoadingProgressBar
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.data.RedditId
import com.cysario.baconreader.reddit.FailsafeResponse
import com.cysario.baconreader.reddit.Link
import com.cysario.baconreader.reddit.RedditApi
import com.cysario.baconreader.reddit.SubmitResponse
import com.cysario.baconreader.utils.Utils
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CrosspostActivity : ToolbarActivity() {
    /**
     * Link being crossposted, read from EXTRA_LINK in onCreate; its title fills the title field,
     * and its url and name are sent on submit.
     */
    private var link: Link? = null
    /**
     * Flair text and id are set only by the flair picker result (request 10230); both stay null
     * when no flair is picked and are passed to the submit call as they are.
     */
    private var flair: String? = null
    private var flairId: String? = null
    /**
     * Shown as the toolbar title, and lowercased it is sent as the post kind ("crosspost"); it is
     * also the analytics event name.
     */
    val pageTitle: String = "Crosspost"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen and theme are set before super.onCreate and setContentView so the inflated
        // views take the chosen theme.
        installSplashScreen()
        setTheme(Preferences.getTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crosspost)
        createToolbar()
        setToolbarTitle(pageTitle)

        val intent = intent
        // If the extra is missing, link stays null and the title field starts empty.
        link = intent.getParcelableExtra(EXTRA_LINK)

        findViewById<EditText>(R.id.cpost_title).setText(link?.title)
        findViewById<EditText>(R.id.cpost_title).requestFocus()

        findViewById<View>(R.id.cpost_flair_select).setOnClickListener { selectLinkFlair() }
        findViewById<ImageView>(R.id.cpost_subreddit_pick).setOnClickListener { selectSubreddit() }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.submit, menu)
        // Reuses the submit menu with its format action hidden, leaving send as the action handled
        // here.
        menu.findItem(R.id.action_format).setVisible(false)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Send starts submit(); the item is still passed to super afterwards.
            R.id.action_send -> submit()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker leaves the form unchanged.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            10207 -> {
                // Subreddit picker result: the returned id string is parsed by RedditId.valueOf
                // and its title is written into the subreddit field.
                var pickedId = RedditId.valueOf(data?.getStringExtra("redditId"))
                findViewById<EditText>(R.id.cpost_subreddit).setText(pickedId.title)
            }
            10230 -> {
                // Flair picker result: text and id are kept for the next submit, and the label
                // shows the trimmed text.
                flair = data?.getStringExtra("EXTRA_FLAIR")
                flairId = data?.getStringExtra("EXTRA_FLAIR_ID")
                var flairTextView = findViewById<TextView>(R.id.txt_select_flair)
                flairTextView.text = flair?.trim()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun submit() {
        // The subreddit name is trimmed, but the title is sent as typed.
        val subredditName: String = findViewById<EditText>(R.id.cpost_subreddit).text.toString().trim()
        val title: String = findViewById<EditText>(R.id.cpost_title).text.toString()
        val isNsfw: Boolean = findViewById<CheckBox>(R.id.cpost_nsfw).isChecked
        val enableInbox = findViewById<CheckBox>(R.id.cpost_inbox_reply).isChecked
        // The source link's url goes in as the text argument, and its name identifies the post
        // being crossposted.
        val text = link?.url
        val kind = pageTitle.lowercase(Locale.getDefault())
        val crosspostOrgName = link?.name

        // Both fields must be non-empty before any network work starts.
        if (subredditName.isEmpty() || title.isEmpty()) {
            Toast.makeText(this, "Subreddit or Title can't be empty", Toast.LENGTH_SHORT).show()
            return
        }
        // Launched on the main dispatcher so hiding the keyboard and showing progress touch views
        // on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            Utils.hideSoftKeyboard(this@CrosspostActivity, findViewById<EditText>(R.id.cpost_title))
            Utils.hideSoftKeyboard(this@CrosspostActivity, findViewById<EditText>(R.id.cpost_subreddit))
            findViewById<ContentLoadingProgressBar>(R.id.progress).show()
            var linkId: String? = null
            var linkName: String? = null
            if (crosspostOrgName != null) {
                // The API call itself is made from the IO dispatcher.
                withContext(Dispatchers.IO) {
                    RedditApi.submitCrosspost(
                        this@CrosspostActivity, subredditName, title, enableInbox, text, kind,
                        crosspostOrgName, flair, flairId, isNsfw,
                        object : Tasks.OnCompleteListener<SubmitResponse>(true) {
                            override fun onCancel(reason: String?) {
                                findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                            }

                            override fun onComplete(result: SubmitResponse?) {
                                // Id and name are read from the response's json data and are null
                                // when any level along the way is null.
                                linkId = result?.json?.data?.id
                                linkName = result?.json?.data?.name
                                val error = result?.error
                                // An error in the response takes priority over any id: progress is
                                // hidden and its message is shown in a dialog.
                                if (error != null) {
                                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                                    showErrorDialog(error)
                                    return
                                }
                                val postedId = linkId
                                // With an id, the new post is opened and the event logged; with
                                // neither id nor error, a toast reports the failure.
                                if (postedId != null) {
                                    onPostSubmit(postedId)
                                    FlurryHelper.logEvent(pageTitle)
                                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                                } else {
                                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                                    Toast.makeText(this@CrosspostActivity, "Crosspost could not be submitted", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    private fun selectSubreddit() {
        val intent = Intent(this, SubredditListActivity::class.java)
        // The picker's result returns under request code 10207 with a "redditId" extra, which
        // onActivityResult reads.
        intent.putExtra("PickRequest", true)
        intent.putExtra("OpenCommonTabs", true)
        startActivityForResult(intent, 10207)
    }

    private fun selectLinkFlair() {
        val subredditName: String = findViewById<EditText>(R.id.cpost_subreddit).text.toString().trim()
        // Flair is tied to a subreddit, so an empty subreddit field stops here with a toast.
        if (subredditName.isEmpty()) {
            Toast.makeText(this, "Please select Subreddit", Toast.LENGTH_SHORT).show()
            return
        }

        // A new Link holding only the subreddit name is sent as the extra, with EXTRA_LINK_NEW set
        // true; the result returns under request code 10230.
        var link = Link()
        link.subreddit = subredditName

        val intent = Intent(this, FlairActivity::class.java)
        intent.putExtra("EXTRA_LINK", link)
        intent.putExtra("EXTRA_LINK_NEW", true)
        startActivityForResult(intent, 10230)
    }

    /**
     * Opens DetailActivity with the new post id, then finishes so back navigation does not return
     * to the filled-in form.
     */
    internal fun onPostSubmit(linkId: String) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("link_id", linkId)
        startActivity(intent)
        finish()
    }

    fun showErrorDialog(error: FailsafeResponse.Error) {
        // The dialog cannot be cancelled, so the coroutine stays suspended until Ok resumes it
        // with the message, which is not used further.
        CoroutineScope(Dispatchers.Main).launch {
            // Suspends until the dialog is dismissed with its button
            suspendCoroutine<String> { cont ->
                AlertDialog.Builder(this@CrosspostActivity)
                    .setMessage(error.getMessage())
                    .setPositiveButton("Ok") { _, _ -> cont.resume(error.getMessage()) }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    companion object {
        @JvmField
        var EXTRA_LINK: String = "extra_link"
    }
}
