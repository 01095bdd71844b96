// Stand-in for org.jetbrains.anko alert dialogs: only the members the app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager

/**
 * Records title, buttons and custom view; the android.app.AlertDialog is only created in [show],
 * so the view may still be set after the alert block has returned. The type argument only
 * mirrors the callers' declared type.
 */
class AlertBuilder<D : DialogInterface> internal constructor(private val context: Context) {
    var title: CharSequence? = null

    private var view: View? = null
    private var positive: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var negative: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var neutral: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var cancelled: ((DialogInterface) -> Unit)? = null

    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonText to onClicked
    }

    fun negativeButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonText to onClicked
    }

    fun neutralPressed(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        neutral = buttonText to onClicked
    }

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        cancelled = handler
    }

    internal fun buildView(dsl: ViewManager.() -> Unit) {
        val holder = AnkoContext.create(context, context)
        holder.dsl()
        view = holder.view
    }

    /** Must run on the main thread; the returned DialogInterface is the shown android.app.AlertDialog. */
    fun show(): DialogInterface {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        view?.let { builder.setView(it) }
        positive?.let { (text, onClicked) -> builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
        neutral?.let { (text, onClicked) -> builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) } }
        cancelled?.let { handler -> builder.setOnCancelListener { dialog -> handler(dialog) } }
        return builder.show()
    }
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply(init)

fun AnkoContext<*>.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    ctx.alert(init)

/** Builds the dialog's single custom view; the first view built in [dsl] is used. */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    buildView(dsl)
}
