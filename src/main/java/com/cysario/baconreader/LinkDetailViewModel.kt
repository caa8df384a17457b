/*
 * Keeps a list of links in a ViewModel so it outlives configuration changes; getLink returns null,
 * rather than throwing, for any position outside the list.
 */
package com.cysario.baconreader

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.cysario.baconreader.reddit.Link

class LinkDetailViewModel(application: Application) : AndroidViewModel(application) {
    val items = mutableListOf<Link>()

    fun getLink(adapterPosition: Int) = when {
        adapterPosition in items.indices -> items[adapterPosition]
        else -> null
    }

    override fun onCleared() {
        super.onCleared()
        items.clear()
    }
}
