/*
 * Lists awards in a RecyclerView and lets one award at a time show its description. Binding a row
 * fills in its count, name, description and icon, and always hides the description.
 * addClickAndAnimation then shows it again, with a slide-down animation, if the row is the
 * selected one. A tap records the row's position as selected, rebinds every row and logs an
 * analytics event carrying the award's name.
 */
package com.cysario.baconreader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cysario.baconreader.GlideApp
import com.cysario.baconreader.R
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.reddit.RedditAward

class AwardsAdapter : RecyclerView.Adapter<AwardsAdapter.RewardViewHolder> {
    var list: List<RedditAward>
    var context: Context
    /**
     * Position of the award whose description is open; -1 means none is open.
     */
    private var currentPosition = -1

    constructor(context: Context, list: List<RedditAward>) {
        this.context = context
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.award_item, parent, false)
        return RewardViewHolder(view)
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        holder.bindAward(context, list[position])
        // This order matters: bindAward hides the description first, so only the selected position
        // reopens it, and every other row stays collapsed.
        addClickAndAnimation(holder, position)
    }

    private fun addClickAndAnimation(holder: RewardViewHolder, position: Int) {
        // The slide-down plays each time the selected row is bound, including after every full
        // refresh.
        if (currentPosition == position) {
            val descLayout = holder.itemView.findViewById<LinearLayout>(R.id.award_desc_layout)
            descLayout.visibility = View.VISIBLE
            descLayout.startAnimation(
                AnimationUtils.loadAnimation(descLayout.context, R.anim.slide_down))

        }
        holder.itemView.setOnClickListener {
            currentPosition = position
            // A full refresh rebinds every row, so the row that was open before collapses and the
            // tapped one opens.
            notifyDataSetChanged()
            val awardName =
                holder.itemView.findViewById<TextView>(R.id.award_name).text.toString()
            sendAwardViewFlurry(awardName)
        }
    }

    override fun getItemCount(): Int = list.size

    private fun sendAwardViewFlurry(awardName: String) {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["award_name"] = awardName
        FlurryHelper.logEvent("View_Award_Detail", params)
    }

    class RewardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val awardName = itemView.findViewById<TextView>(R.id.award_name)
        private val awardIcon = itemView.findViewById<ImageView>(R.id.award_icon)
        private val awardCount = itemView.findViewById<TextView>(R.id.award_count)
        private val awardDesc = itemView.findViewById<TextView>(R.id.award_desc)
        var awardDescLayout: LinearLayout =itemView.findViewById(R.id.award_desc_layout)
        fun bindAward(context: Context, award: RedditAward) {
            awardCount.text = award.count.toString()
            // A null name or description is shown as empty text.
            awardName.text = if (award.name != null) award.name else ""
            awardDesc.text = if (award.descriprion != null) award.descriprion else ""
            // A blank URL skips the load, cancels any pending one and empties the ImageView.
            if (!award.iconUrl.isNullOrBlank()) {
                GlideApp.with(context).load(award.iconUrl)
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.bg_arrow_btn_dark_default))
                    .into(awardIcon)
            } else {
                GlideApp.with(context).clear(awardIcon)
                awardIcon.setImageDrawable(null)
            }
            // Every bind starts the row collapsed.
            awardDescLayout.visibility=View.GONE
        }

    }

}
