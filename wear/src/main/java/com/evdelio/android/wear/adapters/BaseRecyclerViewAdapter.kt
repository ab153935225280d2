/*
 * Generic RecyclerView adapter that inflates the same layout for every row and hands each bound
 * row to a subclass's bind with the item, its position and the holder. The holder keeps the item
 * it last showed, so code that runs later, such as a click handler, reads whatever the row shows
 * now.
 */
package com.evdelio.android.wear.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T : Any>(
    private var items: ArrayList<T>,
    private val layoutId: Int,
    internal var listener: BaseListener
) : RecyclerView.Adapter<BaseRecyclerViewAdapter<T>.BaseViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(layoutId, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The index is looked up before removing, because notifyItemRemoved needs the old position;
     * only the first equal item goes, and an absent item changes nothing.
     */
    fun remove(item: T) {
        val position = items.indexOf(item)
        if (position >= 0) {
            items.remove(item)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        items.clear()
    }

    /**
     * Rows are appended after the old end: with 3 items and 2 new ones, positions 3 and 4 are
     * reported inserted.
     */
    fun add(newItems: ArrayList<T>) {
        val position = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(position, newItems.size)
    }

    fun addAll(items: ArrayList<T>) {
        this.items.addAll(items)
    }

    fun setItems(items: ArrayList<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    abstract fun bind(itemView: View, item: T, position: Int, holder: BaseViewHolder)

    inner class BaseViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        // Set on every bind, so it is only safe to read after the first bind.
        lateinit var item: T

        fun bind(item: T, position: Int) {
            this.item = item
            bind(itemView, item, position, this)
        }
    }

    interface BaseListener { }
}
