/*
 * A base list adapter where subclasses supply a layout for each position and bind rows; the layout
 * id doubles as the view type, and clicks and long presses on bound rows go to optional listeners.
 */
package com.melvilor.basemodel.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * 通用列表适配器：每个位置的布局由 getLayoutID 决定，并带条目点击与长按
 */
abstract class CommRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private var mClick: OnItemClickListener? = null
    private var mLongClick: OnItemLongClickListener? = null

    abstract fun getLayoutID(position: Int): Int

    abstract fun onBindView(holder: BaseViewHolder, position: Int)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mClick = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mLongClick = listener
    }

    /**
     * Returning the layout id as the view type lets onCreateViewHolder inflate viewType directly,
     * and rows with the same layout share recycled holders.
     */
    override fun getItemViewType(position: Int): Int = getLayoutID(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The position and the listener are read at tap time, so a moved row reports its current
        // position, and a listener set after binding still fires.
        holder.itemView.setOnClickListener { mClick?.onItemClick(holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            mLongClick?.onItemClick(holder.adapterPosition)
            true
        }
        onBindView(holder, position)
    }
}
