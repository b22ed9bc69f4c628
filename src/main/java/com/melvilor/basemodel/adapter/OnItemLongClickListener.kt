/*
 * Receives the adapter position of a long-pressed row from CommRecyclerAdapter.
 */
package com.melvilor.basemodel.adapter

interface OnItemLongClickListener {
    fun onItemClick(position: Int)
}
