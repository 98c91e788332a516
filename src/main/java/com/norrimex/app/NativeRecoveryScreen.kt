/*
 * Fills root with a black recovery page for a RendererGuard failure. The page shows a title, a
 * message chosen from the failure kind and whether retrying is automatic, and a retry button.
 * Long-pressing the title opens a dialog with report() text and a copy action. The object keeps no
 * state, and each call clears root and rebuilds every view.
 */
package com.norrimex.app

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal object NativeRecoveryScreen {
    fun show(
        context: Context,
        root: FrameLayout,
        failure: RendererGuard.Failure,
        automatic: Boolean,
        report: () -> String,
        retry: () -> Unit,
    ) {
        // Anything shown before, such as an error page or content, is dropped.
        root.removeAllViews()
        // 20 dp converted to pixels for the current display density.
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.BLACK)
            addView(TextView(context).apply {
                text = "NorriMex"
                textSize = 28f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                // report() is called once when the dialog opens and again on copy, so the
                // clipboard gets the report as it is at that moment. Returning true consumes the
                // long press.
                setOnLongClickListener {
                    AlertDialog.Builder(context)
                        .setTitle("Диагностика NorriMex")
                        .setMessage(report())
                        .setPositiveButton("Копировать") { _, _ ->
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as
                                    ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("NorriMex diagnostics", report())
                            )
                        }
                        .setNegativeButton("Закрыть", null)
                        .show()
                    true
                }
            })
            addView(TextView(context).apply {
                // Both network failures share one message, CLIENT_SLOW has its own, and every
                // other failure gets the generic text. The suffix then says either that a retry is
                // under way or that the user should press retry.
                text = when (failure) {
                    RendererGuard.Failure.NETWORK_ERROR,
                    RendererGuard.Failure.NETWORK_SLOW ->
                        "Не удалось загрузить игру. Проверьте подключение к интернету."
                    RendererGuard.Failure.CLIENT_SLOW ->
                        "Игра пока не готова. Проверьте подключение и повторите попытку."
                    else ->
                        "Не удалось запустить игру. Сохранённый вход не удалён."
                } + if (automatic) {
                    "\nПовторяем попытку…"
                } else {
                    "\nНажмите «Повторить». Если это не поможет, перезагрузите устройство."
                }
                textSize = 18f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(Button(context).apply {
                text = "Повторить"
                setOnClickListener { retry() }
            })
        }
        // isFillViewport stretches the centered layout to full height when its content is shorter
        // than the screen.
        root.addView(ScrollView(context).apply {
            isFillViewport = true
            addView(layout)
        })
        // Window insets are dispatched again for the newly attached views.
        root.requestApplyInsets()
    }
}
