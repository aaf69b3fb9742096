/*
 * Builds each grid cell in code as a vertical LinearLayout whose child 0 is the icon and child 1
 * the name. Binding and unbinding find the views by those positions, so the order of the addView
 * calls must not change. The cell itself takes focus and gets the shared key listener.
 */
package com.tordanor.android.apps

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.leanback.widget.Presenter

/**
 * An app of the grid: its icon over its name. Each item takes key presses through keyListener.
 */
class StbAppsGridItemPresenter(private val keyListener: View.OnKeyListener) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        // Converts dp to pixels: at density 2.0 the 96 dp icon is 192 px square, and toInt drops
        // any fraction.
        val iconSize = (ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()
        val item = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = true
            setOnKeyListener(keyListener)
            addView(ImageView(context), LinearLayout.LayoutParams(iconSize, iconSize))
            addView(TextView(context))
        }
        return ViewHolder(item)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Any item that is not an AppItemData throws ClassCastException here.
        val app = item as AppItemData
        val view = viewHolder.view as ViewGroup
        (view.getChildAt(0) as ImageView).setImageDrawable(app.icon)
        (view.getChildAt(1) as TextView).text = app.appName
    }

    /**
     * Clears the drawable so the recycled cell keeps no reference to the previous app's icon.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        ((viewHolder.view as ViewGroup).getChildAt(0) as ImageView).setImageDrawable(null)
    }

    private companion object {
        const val ICON_SIZE_DP = 96
    }
}
