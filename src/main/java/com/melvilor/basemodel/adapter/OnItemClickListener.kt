/*
 * Receives the adapter position of a tapped row from CommRecyclerAdapter.
 */
package com.melvilor.basemodel.adapter

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
