package com.tordanor.android.apps.apps_lean

import android.view.ViewGroup

import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter

/**
 * The apps grid's row: its items in as many rows as setNumRows gives, each as tall as its content. A click on an
 * item goes to the listener set here.
 */
class StbAppsListRowPresenter : ListRowPresenter() {
    private var itemViewClickedListener: BaseOnItemViewClickedListener<Any>? = null

    init {
        rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun setListRowItemViewClickedListener(listener: BaseOnItemViewClickedListener<Any>) {
        itemViewClickedListener = listener
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        holder.onItemViewClickedListener = itemViewClickedListener
        super.onBindRowViewHolder(holder, item)
    }
}
