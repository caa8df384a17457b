/*
 * Supplies a fixed list of four review answers to an AdapterView and turns a tap on a row into the
 * matching Review click method. updateView gives each row the answer's id as its view id, and
 * onClick dispatches on that same id, so the ids in the list and in onClick must match. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.cysario.baconreader.review

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cysario.baconreader.BaconReader
import com.cysario.baconreader.R

class ReviewAdapter(private val review: Review) : BaseAdapter(), View.OnClickListener {
    /**
     * The application context is used to inflate every row.
     */
    private val context = BaconReader.getApplication()
    private val list: MutableList<Item>
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(index: Int): Item {
        return list[index]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var viewHolder: ViewHolder? = null
        var convertView = convertView
        // Only a newly inflated row gets the click listener and holder; a recycled row already
        // carries both.
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.review_item, null)
            convertView.setOnClickListener(this)
            viewHolder = ViewHolder(convertView)
            convertView.tag = viewHolder
        }
        val tag = convertView.tag
        // If a passed-in view carries some other tag, no holder is found and the row is returned
        // without being bound.
        if (tag is ViewHolder) {
            viewHolder = tag
        }
        viewHolder?.let { holder -> holder.updateView(getItem(position)) }
        return convertView
    }

    /**
     * Ids other than the four answer ids are ignored.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.review_i_love_it) {
            review.clickMarket()
        } else if (viewId == R.id.review_maybe_later) {
            review.clickLater()
        } else if (viewId == R.id.review_needs_work) {
            review.clickEmail()
        } else if (viewId == R.id.review_no_thanks) {
            review.clickCloseForever()
        }
    }

    private inner class ViewHolder(var convertView: View) {
        var name: TextView
        var icon: ImageView
        fun updateView(item: Item) {
            // The id is reset on every bind, so a recycled view takes the id of its current item
            // and onClick reports the right answer.
            convertView.id = item.id
            name.text = item.description
            icon.setImageResource(item.iconResId)
        }

        init {
            name = convertView.findViewById(R.id.reviewText)
            icon = convertView.findViewById(R.id.reviewImage)
        }
    }

    data class Item(
        var id: Int,
        var description: String,
        var iconResId: Int,
        var name: String? = null
    ) {

    }

    init {
        list = mutableListOf()
        list.add(Item(R.id.review_i_love_it, "I love it!", R.drawable.ic_iloveit))
        list.add(Item(R.id.review_needs_work, "Needs work", R.drawable.ic_needswork))
        list.add(Item(R.id.review_maybe_later, "Maybe later", R.drawable.ic_maybelater))
        list.add(Item(R.id.review_no_thanks, "No thanks", R.drawable.ic_nothanks))
    }
}
