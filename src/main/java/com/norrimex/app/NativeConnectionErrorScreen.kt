/*
 * Replaces the contents of a root FrameLayout with a scrollable connection-failure page. It has a
 * heading, a button that copies report() text to the clipboard, retry and settings buttons that
 * call the constructor callbacks, and selectable details text. show builds the views and keeps the
 * heading and details views; update later rewrites only their text. Calling update before show
 * changes nothing, because both fields are still null.
 */
package com.norrimex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class NativeConnectionErrorScreen(
    private val context: Context,
    private val root: FrameLayout,
    private val report: () -> String,
    private val retry: () -> Unit,
    private val settings: () -> Unit,
) {
    /**
     * Set by show and rewritten on each call; null until the first show.
     */
    private var heading: TextView? = null
    private var details: TextView? = null

    fun show(failure: ConnectionDiagnostic) {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(Color.rgb(16, 26, 24))
        }
        heading = TextView(context).apply {
            textSize = 23f
            setTextColor(Color.WHITE)
        }.also(content::addView)

        // report() runs at click time, so the clipboard gets the current report rather than the
        // text last shown in details.
        content.addView(Button(context).apply {
            text = "Копировать диагностику"
            textSize = 18f
            minimumHeight = dp(64)
            setOnClickListener {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("NorriMex — диагностика подключения", report())
                )
                Toast.makeText(context, "Диагностика скопирована", Toast.LENGTH_SHORT).show()
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        content.addView(Button(context).apply {
            text = "Повторить загрузку"
            minimumHeight = dp(56)
            setOnClickListener { retry() }
        })
        content.addView(Button(context).apply {
            text = "Настройки устройства"
            minimumHeight = dp(48)
            setOnClickListener { settings() }
        })
        details = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.WHITE)
            setTextIsSelectable(true)
            setPadding(0, dp(16), 0, dp(12))
        }.also(content::addView)

        // Clearing first means a repeated show replaces the earlier page instead of stacking a
        // second one.
        root.removeAllViews()
        root.addView(ScrollView(context).apply {
            setBackgroundColor(Color.rgb(16, 26, 24))
            addView(content)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Text is filled through update, so show and later refreshes format it the same way.
        update(failure)
        // The new hierarchy needs window insets dispatched again to lay out correctly.
        root.requestApplyInsets()
    }

    fun update(failure: ConnectionDiagnostic) {
        // A statusCode of 503 gives "Ошибка загрузки: HTTP 503"; a null code gives the generic
        // heading.
        heading?.text = failure.statusCode?.let { "Ошибка загрузки: HTTP $it" }
            ?: "Не удалось загрузить NorriMex"
        details?.text = report()
    }

    /**
     * Converts dp to pixels and truncates, e.g. 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
