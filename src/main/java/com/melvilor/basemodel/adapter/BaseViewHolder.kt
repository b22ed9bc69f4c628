/*
 * Caches child views by id, so each id goes through findViewById once per holder; later getView
 * calls return the cached view, cast unchecked to the caller's type.
 */
package com.melvilor.basemodel.adapter

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mViews = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T {
        var view = mViews.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            mViews.put(id, view)
        }
        return view as T
    }
}
