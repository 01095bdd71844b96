// Stand-in for org.jetbrains.anko (AnkoComponent, AnkoContext, UI): only the members the app calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/** A view built in code for an owner (here always a Fragment). */
interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

/**
 * Holder in which top-level views are built: the first view added becomes [view].
 */
class AnkoContext<T> private constructor(val ctx: Context, val owner: T) : ViewManager {
    private var built: View? = null

    val view: View
        get() = built ?: throw IllegalStateException("No view was built in this AnkoContext")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(built == null) { "AnkoContext already holds a view" }
        if (params != null) view.layoutParams = params
        built = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        throw UnsupportedOperationException("AnkoContext.updateViewLayout")
    }

    override fun removeView(view: View) {
        throw UnsupportedOperationException("AnkoContext.removeView")
    }

    companion object {
        /** The app only passes setContentView = false; the built view is returned, never installed. */
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> {
            require(!setContentView) { "setContentView = true is not supported" }
            return AnkoContext(ctx, owner)
        }
    }
}

/** Builds a view tree on this context; the result's [AnkoContext.view] is the first view built. */
fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> =
    AnkoContext.create(this, this).apply(init)
