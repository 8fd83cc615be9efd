/*
 * Adds a tagged floating button to an activity's decor view that copies a Diagnostics snapshot to
 * the clipboard when tapped. attach returns early when debug mode is off, for skipped activity
 * names, or when the tagged button is already there, so repeated calls add at most one button.
 */
package com.sellevex.idutmaterial.data

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

object DebugOverlay {
    private const val TAG_VIEW = "idut_diag_button"
    // 扫码页、相机页不挂浮动按钮
    private val SKIP = listOf("PortraitCaptureActivity")

    fun attach(activity: Activity) {
        if (!Diagnostics.enabled(activity)) return
        val name = activity::class.java.simpleName
        // Matching uses only the simple class name, so any activity whose name contains Scan or
        // Camera is skipped as well.
        if (name in SKIP || name.contains("Scan") || name.contains("Camera")) return
        val root = activity.window?.decorView as? ViewGroup ?: return
        // The tag search covers the whole decor view tree, so calling attach again on the same
        // window finds the existing button and returns.
        if (root.findViewWithTag<View>(TAG_VIEW) != null) return // 防重复

        // Converts dp to pixels: at a density of 3, the 44dp height becomes 132px and the 96dp
        // bottom margin becomes 288px.
        val dp = activity.resources.displayMetrics.density
        val btn = TextView(activity).apply {
            tag = TAG_VIEW
            text = "诊断"
            setTextColor(Color.WHITE)
            textSize = 13f
            gravity = Gravity.CENTER
            val hPad = (14 * dp).toInt()
            setPadding(hPad, 0, hPad, 0)
            background = GradientDrawable().apply {
                cornerRadius = 24 * dp
                setColor(Color.parseColor("#1565C0"))
            }
            // 阴影
            elevation = 8 * dp
            alpha = 1f
            setOnClickListener {
                // The activity is passed as both context and page, so the snapshot names this page
                // and includes its Diagnosable block if it has one.
                val snapshot = Diagnostics.snapshot(activity, activity)
                val cm = activity.getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("My大工诊断", snapshot))
                Toast.makeText(activity, "诊断信息已复制", Toast.LENGTH_SHORT).show()
            }
        }
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            (44 * dp).toInt()
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, (16 * dp).toInt(), (96 * dp).toInt())
        }
        root.addView(btn, lp)
    }
}
