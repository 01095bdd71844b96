// Stand-in for org.jetbrains.anko view DSL: only the builders, lparams forms and properties the app calls.
package org.jetbrains.anko

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

// Layouts whose blocks offer lparams(): `child.lparams(..)` sets the child's params, and a bare
// `lparams(..)` inside the block sets the layout's own params, both of this layout's type.

open class AnkoLinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        this.layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class AnkoRelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: RelativeLayout.LayoutParams.() -> Unit = {}
    ): T {
        this.layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class AnkoTableLayout(ctx: Context) : TableLayout(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: TableLayout.LayoutParams.() -> Unit = {}
    ): T {
        this.layoutParams = TableLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class AnkoTableRow(ctx: Context) : TableRow(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: TableRow.LayoutParams.() -> Unit = {}
    ): T {
        this.layoutParams = TableRow.LayoutParams(width, height).apply(init)
        return this
    }
}

private val ViewManager.viewContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("Cannot build views in $this")
    }

private fun Context.withTheme(theme: Int): Context =
    if (theme == 0) this else ContextThemeWrapper(this, theme)

/** Runs [init] on [view], then adds it to this parent (or makes it the AnkoContext's view). */
private fun <T : View> ViewManager.addBuilt(view: T, init: T.() -> Unit): T {
    view.init()
    when (this) {
        is ViewGroup -> addView(view)
        is AnkoContext<*> -> addView(view, null)
        else -> throw IllegalArgumentException("Cannot add views to $this")
    }
    return view
}

private fun Context.newVerticalLayout(): AnkoLinearLayout =
    AnkoLinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

fun ViewManager.verticalLayout(theme: Int = 0, init: AnkoLinearLayout.() -> Unit): LinearLayout =
    addBuilt(viewContext.withTheme(theme).newVerticalLayout(), init)

/**
 * Only builds and returns the layout, even when called on an Activity; Anko's Activity form would
 * also make it the activity's content view.
 */
fun Context.verticalLayout(init: AnkoLinearLayout.() -> Unit): LinearLayout =
    newVerticalLayout().apply(init)

fun ViewManager.linearLayout(theme: Int = 0, init: AnkoLinearLayout.() -> Unit): LinearLayout =
    addBuilt(AnkoLinearLayout(viewContext.withTheme(theme)), init)

fun Context.linearLayout(init: AnkoLinearLayout.() -> Unit): LinearLayout =
    AnkoLinearLayout(this).apply(init)

fun ViewManager.relativeLayout(init: AnkoRelativeLayout.() -> Unit): RelativeLayout =
    addBuilt(AnkoRelativeLayout(viewContext), init)

fun ViewManager.tableLayout(theme: Int = 0, init: AnkoTableLayout.() -> Unit): TableLayout =
    addBuilt(AnkoTableLayout(viewContext.withTheme(theme)), init)

fun ViewManager.tableRow(init: AnkoTableRow.() -> Unit): TableRow =
    addBuilt(AnkoTableRow(viewContext), init)

fun ViewManager.scrollView(init: ScrollView.() -> Unit): ScrollView =
    addBuilt(ScrollView(viewContext), init)

fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}): TextView =
    addBuilt(TextView(viewContext).apply { if (text != null) this.text = text }, init)

fun ViewManager.editText(init: EditText.() -> Unit): EditText =
    addBuilt(EditText(viewContext), init)

fun ViewManager.button(text: CharSequence? = null, init: Button.() -> Unit): Button =
    addBuilt(Button(viewContext).apply { if (text != null) this.text = text }, init)

fun ViewManager.checkBox(text: CharSequence, init: CheckBox.() -> Unit): CheckBox =
    addBuilt(CheckBox(viewContext).apply { this.text = text }, init)

fun ViewManager.listView(init: ListView.() -> Unit): ListView =
    addBuilt(ListView(viewContext), init)

fun ViewManager.space(init: Space.() -> Unit): Space =
    addBuilt(Space(viewContext), init)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

// Padding properties: setters change one side (or all for padding); getters return the current value
// (padding returns the left padding).

var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

/** Getter: the color of a plain color background, else transparent. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    set(value) = setBackgroundColor(value)

/**
 * Reading gives the current text color here, while Anko gives this property no getter and throws
 * when it is read.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * Reading returns TextView.isSingleLine here, while Anko gives this property no getter and throws
 * when it is read.
 */
var TextView.singleLine: Boolean
    get() = isSingleLine
    set(value) = setSingleLine(value)
