package com.tordanor.android.apps.apps_lean

import android.content.Context
import android.util.AttributeSet

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.VerticalGridView

/**
 * One leanback row of items, drawn by appsListRowPresenter. The row is built when the view lays out, so the
 * presenter's settings made after setupRows still apply.
 */
class StbAppsSingleRowLayout<T : ObjectAdapter> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : VerticalGridView(context, attrs) {
    val appsListRowPresenter = StbAppsListRowPresenter()

    fun setupRows(adapter: T, paddingTop: Int, paddingStart: Int) {
        setPadding(paddingStart, paddingTop, paddingStart, 0)
        this.adapter = ItemBridgeAdapter(ArrayObjectAdapter(appsListRowPresenter).apply { add(ListRow(adapter)) })
    }
}
