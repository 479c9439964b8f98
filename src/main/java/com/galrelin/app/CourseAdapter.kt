/*
 * Shows a fixed list of courses in a RecyclerView. Each row, inflated from item_course, shows the
 * course title and a poster that Glide loads into the image view, with a placeholder until it
 * arrives. A tap on a row hands that row's course to the caller's callback.
 */
package com.galrelin.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class CourseAdapter(
    private val list: List<Course>,
    private val onClick: (Course) -> Unit
) : RecyclerView.Adapter<CourseAdapter.VH>() {

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPoster: ImageView = itemView.findViewById(R.id.iv_poster)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row itself, while parent still
     * supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val course = list[position]
        holder.tvTitle.text = course.title
        Glide.with(holder.itemView).load(course.poster)
            .placeholder(R.drawable.ic_launcher_background)
            .fitCenter()
            .into(holder.ivPoster)
        // The listener is set anew on every bind, so a recycled row reports the course it shows
        // now, not the one it was first bound to.
        holder.itemView.setOnClickListener { onClick(course) }
    }

    override fun getItemCount() = list.size
}
