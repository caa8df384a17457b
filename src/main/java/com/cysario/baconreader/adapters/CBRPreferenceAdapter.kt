/*
 * Lists either blocked users or friends, depending on type, and loads them with Retrofit calls
 * that use this adapter as the callback. A reply is used only when the call's api tag matches the
 * current type, so after openType switches lists, late replies for the old list are dropped.
 * Accepted records with non-blank names are added to items and their names are passed to Friends.
 * Each author row binds a CBRAuthorItemHolder, which is registered as a lifecycle observer of the
 * row's context and removed when the row leaves the window. The holder reports removals back to
 * this adapter by position.
 */
package com.cysario.baconreader.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.cysario.baconreader.R
import com.cysario.baconreader.data.Friends
import com.cysario.baconreader.reddit.RedditRetrofitClientAPI
import com.cysario.baconreader.reddit.UserList
import com.cysario.baconreader.reddit.UserListRecord
import com.cysario.baconreader.ui.viewholder.CBRAuthorItemHolder
import com.cysario.baconreader.utils.apiTag
import com.cysario.baconreader.utils.errorMessage
import com.cysario.baconreader.utils.isAlive
import com.cysario.baconreader.utils.log
import com.cysario.baconreader.utils.IBROnItemRemovedListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CBRPreferenceAdapter(
    activity: Activity,
    private val redditRetrofitClientAPI: RedditRetrofitClientAPI,
    private var type: String
) : StateAdapter(activity), Callback<UserList>, IBROnItemRemovedListener,
    View.OnAttachStateChangeListener {

    /**
     * hasMore is set from this after each successful reply; loadReplace sets it back to null.
     */
    private var after: String? = null

    /**
     * Switches between "pr_blocked_users" and "pr_friends" and calls reset.
     */
    fun openType(type: String) {
        this.type = type
        reset()
    }

    /**
     * Starts over: the list is emptied, the paging key is cleared and the first request is sent at
     * once.
     */
    public override fun loadReplace() {
        hasMore = true
        after = null
        items.clear()
        onLoadMore()
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    /**
     * Every row uses type 3 once there are items; while the list is empty, StateAdapter decides
     * the types and views.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.isNotEmpty()) {
            3
        } else super.getItemViewType(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        getItemViewType(position)
        var result: View?
        if (items.isEmpty()) {
            result = super.getView(position, convertView, parent)
        } else {
            var holder: CBRAuthorItemHolder
            result = convertView
            // A new row keeps its holder in its tag and registers the attach listener once, so
            // detaching can later unregister the holder.
            if (result == null) {
                result = LayoutInflater.from(activity).inflate(R.layout.content_item_author, parent, false)
                holder = CBRAuthorItemHolder(result!!)
                result.tag = holder
                result.addOnAttachStateChangeListener(this)
            } else {
                holder = result.tag as CBRAuthorItemHolder
            }
            val record = getItem(position) as UserListRecord
            // Each bind updates the holder's position, list type, record and remove listener
            // before updateView redraws the row.
            result.tag.let {
                holder = it as CBRAuthorItemHolder
                holder!!.setLayoutPosition(position)
                holder!!.setLayoutType(this.type)
                holder!!.setAuthor(record)
                holder!!.setOnItemRemoveListener(this)
                holder!!.updateView()
                if (result!!.context is LifecycleOwner) {
                    val owner = result!!.context as LifecycleOwner
                    // The same holder is added on every bind; a Lifecycle ignores an observer that
                    // is already registered.
                    owner.lifecycle.addObserver(holder!!)
                }
            }
        }
        return result
    }

    /**
     * Unregisters the row's holder from the context's lifecycle when the row leaves the window.
     */
    override fun onViewDetachedFromWindow(v: View) {
        if (v.tag is CBRAuthorItemHolder) {
            if (v.context is LifecycleOwner) {
                val owner = v.context as LifecycleOwner
                owner.lifecycle.removeObserver(v.tag as CBRAuthorItemHolder)
            }
        }
    }

    override fun onViewAttachedToWindow(v: View) {}
    override fun onLoadMore() {
        // Any other type sends no request.
        if ("pr_blocked_users" == type) {
            redditRetrofitClientAPI.getBlockUser().enqueue(this)
        } else if ("pr_friends" == type) {
            redditRetrofitClientAPI.getFriends().enqueue(this)
        }
    }

    override fun onItemRemoved(position: Int) {
        // Positions outside the list are ignored, so a removal reported after the list has been
        // cleared does nothing.
        if (items.isNotEmpty() && position >= 0 && position < items.size) {
            items.removeAt(position)
            notifyDataSetChanged()
        }
    }

    override fun onResponse(call: Call<UserList>, response: Response<UserList>) {
        // Replies that arrive after the activity is gone are ignored.
        if (!activity.isAlive()) return
        val requestTag = call.apiTag()
        if (isForAnotherType(requestTag)) return
        if ("pr_blocked_users" == requestTag || "pr_friends" == requestTag) {
            if (response.isSuccessful) {
                val userList = response.body()
                // Entries with blank names are dropped; for example, 3 children with one blank
                // name add 2 rows and pass 2 names to Friends.
                val records = userList?.children?.filter { it.name.isNotBlank() }
                if (!records.isNullOrEmpty()) {
                    this.items.addAll(records)
                    if ("pr_blocked_users" == requestTag) {
                        Friends.updateDataOnBlockedUserList(records.map { it.name })
                    } else if ("pr_friends" == requestTag) {
                        Friends.updateDataOnFriendList(records.map { it.name })
                    }
                }
                // A successful reply clears the error and finishes loading even when no records
                // were added.
                error = null
                hasMore = after != null
                loadSuccess()
                log("BR-1006", "CBRPreferenceAdapter $requestTag API success-response", true)
            } else {
                val errorMessage = response.errorMessage()
                log(
                    "BR-1006",
                    "CBRPreferenceAdapter $requestTag API failure-response = $errorMessage",
                    true
                )
                // The server's error message goes to loadError, and items keeps whatever it
                // already held.
                loadError(errorMessage)
            }
        }
    }

    /**
     * A network or parsing failure gets the same checks as a reply, and its message goes to
     * loadError.
     */
    override fun onFailure(call: Call<UserList>, t: Throwable) {
        if (!activity.isAlive()) return
        val requestTag = call.apiTag()
        if (isForAnotherType(requestTag)) return
        if ("pr_blocked_users" == requestTag || "pr_friends" == requestTag) {
            log(
                "BR-1006",
                "CBRPreferenceAdapter $requestTag API failure-response = ${t.message}",
                true
            )
            loadError(t.message)
        }
    }

    /**
     * A reply for the list shown before openType is dropped; the shown list's load starts from its
     * loading row.
     */
    private fun isForAnotherType(requestTag: String?): Boolean {
        if (requestTag == type) return false
        loading = false
        notifyDataSetChanged()
        return true
    }
}
