/*
 * Binds one user-list row to a view, showing the name and an action button whose label and request
 * depend on the layout type. Callers set the type, position, author and removal listener, then
 * call updateView. A button click starts an unblock or remove-friend request with this holder as
 * the Retrofit callback, and a row click opens the profile screen. A successful response, or an
 * unblock broadcast for the same name from another holder, unregisters the local receiver and
 * reports the row position to the removal listener. The receiver follows the observed lifecycle,
 * registered on start and dropped on stop.
 */
package com.cysario.baconreader.ui.viewholder

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysario.baconreader.ProfileActivity
import com.cysario.baconreader.R
import com.cysario.baconreader.data.Friends
import com.cysario.baconreader.reddit.UserListRecord
import com.cysario.baconreader.utils.CBREmptyBroadcastReceiverAdapter
import com.cysario.baconreader.utils.IBREmptyBroadcastReceiver
import com.cysario.baconreader.utils.IBROnItemRemovedListener
import com.cysario.baconreader.utils.ThemeHelper
import com.cysario.baconreader.utils.apiTag
import com.cysario.baconreader.utils.errorMessage
import com.cysario.baconreader.utils.log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CBRAuthorItemHolder(
        private val view: View
) : View.OnClickListener, Callback<Any>, IBREmptyBroadcastReceiver, LifecycleObserver {

    private val divider: View
    private val tvAuthorName: TextView
    private val btnAction: Button
    private var layoutType: String? = null
    private var onItemRemovedListener: IBROnItemRemovedListener? = null
    /**
     * Stays -1 until setLayoutPosition is called; this is the value later passed to onItemRemoved.
     */
    private var layoutPosition = -1
    private var author: UserListRecord? = null
    private var unblockUserBroadcastReceiver: CBREmptyBroadcastReceiverAdapter? = null

    init {
        divider = view.findViewById(R.id.divider)
        tvAuthorName = view.findViewById(R.id.author_name)
        btnAction = view.findViewById(R.id.action)

        // The name and the button get the same font face and size settings.
        val views: Array<TextView> = arrayOf(tvAuthorName, btnAction)
        for (v in views) {
            ThemeHelper.applyRobotoMedium(v)
            ThemeHelper.applyFontSize(v)
        }

        // Set OnClickListeners
        view.setOnClickListener(this)
        // The root view and the button share this listener; onClick separates them by view id, so
        // the profile branch runs only if the root view has the id lyt_content_item_author.
        btnAction.setOnClickListener(this)
    }

    fun setLayoutType(type: String?) {
        this.layoutType = type
    }

    fun setLayoutPosition(position: Int) {
        this.layoutPosition = position
        // Only position 0 changes the divider, so the first row is drawn without one.
        if (position == 0) {
            divider.visibility = View.GONE
        }
    }

    fun setAuthor(author: UserListRecord?) {
        this.author = author
    }

    fun setOnItemRemoveListener(listener: IBROnItemRemovedListener) {
        onItemRemovedListener = listener
    }

    fun updateView() {
        // A null author or an empty name leaves the current text in place.
        if (!TextUtils.isEmpty(author?.name)) tvAuthorName.text = author!!.name
        // "pr_blocked_users" labels the button as unblock and "pr_friends" as remove friend; a
        // null or any other type hides the button.
        if (layoutType == "pr_blocked_users") {
            btnAction.text = btnAction.context.getString(R.string.action_unblock_user)
        } else if (layoutType == "pr_friends") {
            btnAction.text = btnAction.context.getString(R.string.action_remove_friend)
        } else {
            btnAction.visibility = View.GONE
        }
    }

    fun registerReceiver() {
        // Dropping any earlier receiver first means a repeated start leaves one registration, not
        // two.
        unregisterReceiver()
        try {
            // The tag "Unblock User" is what onBroadcastReceived checks before acting.
            unblockUserBroadcastReceiver = CBREmptyBroadcastReceiverAdapter("Unblock User", this)
            LocalBroadcastManager.getInstance(view.context).registerReceiver(unblockUserBroadcastReceiver!!, IntentFilter("com.cysario.baconreader.action.user.unblocked"))
            log("BR-1006", "CBRAuthorItemHolder Successfully registered receiver", false)
        } catch (e: Exception) {
            log("BR-1006", "CBRAuthorItemHolder Failed to register receiver", true)
        }
    }

    fun unregisterReceiver() {
        var isSuccess = false
        try {
            if (unblockUserBroadcastReceiver != null && view.context != null) {
                // The adapter is cleared before it is unregistered; isSuccess only decides whether
                // the success line is logged.
                unblockUserBroadcastReceiver!!.clear()
                LocalBroadcastManager.getInstance(view.context).unregisterReceiver(unblockUserBroadcastReceiver!!)
                isSuccess = true
            }
            if (isSuccess) log("BR-1006", "CBRAuthorItemHolder Successfully unregistered receiver", false)
        } catch (e: Exception) {
            log("BR-1006", "CBRAuthorItemHolder Failed to unregister receiver", true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onLifecycleOwnerStart() {
        registerReceiver()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onLifecycleOwnerStop() {
        unregisterReceiver()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action -> {
                log("BR-1006", "CBRAuthorItemHolder ${btnAction.text} action clicked", true)
                if (!TextUtils.isEmpty(author?.name)) {
                    // The clicked view is disabled for one second to damp repeated taps;
                    // onResponse and onFailure also re-enable the button when the request ends.
                    v.isEnabled = false
                    v.postDelayed({ v.isEnabled = true }, 1000)
                    if (layoutType == "pr_blocked_users") {
                        // This holder's hashCode goes in as the source, and onBroadcastReceived
                        // compares it with the broadcast's source extra.
                        Friends.unblockUser(v.context, hashCode(), author!!.name, this)
                    } else if (layoutType == "pr_friends") {
                        // Any other layout type sends no request, though the button was still
                        // briefly disabled.
                        Friends.removeFriend(author!!.name, this)
                    }
                }
            }
            R.id.lyt_content_item_author -> {
                log("BR-1006", "CBRAuthorItemHolder ${tvAuthorName.text} action-profile clicked", true)
                if (!TextUtils.isEmpty(author?.name)) {
                    v.isEnabled = false
                    v.postDelayed({ v.isEnabled = true }, 1000)
                    val profileIntent = Intent(v.context, ProfileActivity::class.java)
                    profileIntent.putExtra("user", author!!.name)
                    v.context.startActivity(profileIntent)
                }
            }
        }
    }

    override fun onBroadcastReceived(tag: String, context: Context?, intent: Intent?) {
        if (view.context == null) return
        // Only the unblocked-user action under this receiver's tag is handled; other intents are
        // ignored.
        if (tag == "Unblock User" && intent != null && "com.cysario.baconreader.action.user.unblocked" == intent.action) {
            val userName = intent.getStringExtra("extra.username")
            // A missing source extra reads as -1.
            val sourceHash = intent.getIntExtra("extra.source", -1)
            // Example: a holder with hash 42 unblocks "Alice"; another holder for "alice" with
            // hash 77 sees source 42, which differs from 77, and the names match ignoring case, so
            // it removes its row, while the broadcast that carries source 42 back to holder 42 is
            // skipped here.
            if (sourceHash != hashCode() && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(author?.name) && author!!.name.equals(userName, ignoreCase = true)) {
                log("BR-1006", "CBRAuthorItemHolder onBroadcastReceived $tag SourceHash: $sourceHash CurrentHash: ${hashCode()}", false)
                // The receiver is dropped before the listener runs, so this row reacts to at most
                // one such broadcast.
                unregisterReceiver()
                onItemRemovedListener?.onItemRemoved(layoutPosition)
            }
        }
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (view.context == null) return
        val tag = call.apiTag()
        // Calls whose apiTag is neither of these two tags are ignored entirely.
        if (tag == "Unblock User" || tag == "remove_frnd") {
            btnAction.isEnabled = true
            if (response.isSuccessful) {
                if ("Unblock User" == tag) {
                    Toast.makeText(view.context, R.string.notify_msg_unblocked_successfully, Toast.LENGTH_SHORT).show()
                    // The shared data update is chosen by the same tag that chose the toast.
                    Friends.updateDataOnUserUnblocked(author!!.name)
                } else if ("remove_frnd" == tag) {
                    Toast.makeText(view.context, R.string.notify_msg_friend_removed_successfully, Toast.LENGTH_SHORT).show()
                    Friends.updateDataOnFriendRemoved(author!!.name)
                }
                log("BR-1006", "CBRAuthorItemHolder $tag API success-response", true)
                unregisterReceiver()
                // The removal listener gets the stored position, which is -1 if setLayoutPosition
                // was never called.
                onItemRemovedListener?.onItemRemoved(layoutPosition)
            } else {
                // An unsuccessful HTTP response keeps the row and only tells the user to try
                // again.
                Toast.makeText(view.context, R.string.notify_msg_try_again_later, Toast.LENGTH_SHORT).show()
                log("BR-1006", "CBRAuthorItemHolder $tag API failure-response = ${response.errorMessage()}", true)
            }
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        if (view.context == null) return
        val tag = call.apiTag()
        if (tag == "Unblock User" || tag == "remove_frnd") {
            // A network or conversion failure is treated like an unsuccessful response: the row
            // stays and the button is enabled again.
            Toast.makeText(view.context, R.string.notify_msg_try_again_later, Toast.LENGTH_SHORT).show()
            btnAction.isEnabled = true
            log("BR-1006", "CBRAuthorItemHolder $tag API failure-response = ${t.message}", true)
        }
    }
}
