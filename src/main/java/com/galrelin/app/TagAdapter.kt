/*
 * Shows tag strings as a vertical list of centered, bold rows. Only the text color marks the row
 * equal to the selected tag. Taps are reported through the callback. updateData replaces both the
 * list and the selection and then redraws every row.
 */
package com.galrelin.app

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TagAdapter(
    private var tags: List<String>, 
    private var selectedTag: String, 
    private val onTagClick: (String) -> Unit
) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {
    
    /**
     * Rebinds all rows because a selection change alters the color of the old and the new selected
     * row, and positions aren't tracked here.
     */
    fun updateData(newTags: List<String>, newSelectedTag: String) {
        this.tags = newTags
        this.selectedTag = newSelectedTag
        notifyDataSetChanged()
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * text1 is the TextView id inside the platform simple_list_item_1 layout inflated in
         * onCreateViewHolder.
         */
        val tvTag: TextView = itemView.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return TagViewHolder(view)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        // 防止索引越界等异常
        try {
            // Positions run from 0 to tags.size - 1, as reported by getItemCount.
            val tag = tags[position]
            holder.tvTag.text = tag
            
            // 字体设置
            holder.tvTag.textSize = 15f
            holder.tvTag.gravity = Gravity.CENTER
            // These values are raw pixels, not dp, so the spacing differs with screen density.
            holder.tvTag.setPadding(0, 16, 0, 16)
            
            // 选中浅蓝色高亮，未选中深灰色
            holder.tvTag.setTextColor(
                if (tag == selectedTag) 0xFF4FC3F7.toInt() else 0xFF333333.toInt()
            )
            holder.tvTag.setTypeface(null, Typeface.BOLD)
            
            // 点击事件
            holder.itemView.setOnClickListener { onTagClick(tag) }
        } catch (e: Exception) {
        }
    }

    override fun getItemCount(): Int {
        return tags.size
    }
}
