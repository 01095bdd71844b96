/*
 * Copies a TextView's text to the clipboard on long press and confirms it with a short toast.
 * CopyPaste.initialize must be called with a Context before any long press, since both lateinit
 * fields used by makeCopyable are set only there.
 */
@file:JvmName("CopyPasteKt")

package net.ralnevo.mapa.details

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import android.widget.Toast

object CopyPaste {
    lateinit var clipboardManager: ClipboardManager
    lateinit var toast: (String) -> Unit

    fun initialize(ctx: Context) {
        clipboardManager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        toast = { text: String ->
            Toast
                .makeText(ctx, text, Toast.LENGTH_SHORT)
                .apply {
                    show()
                }
        }
    }
}

fun TextView.makeCopyable() {
    setOnLongClickListener {
        // Blank text still consumes the long press, but nothing is copied.
        if (text.isBlank())
            return@setOnLongClickListener true
        CopyPaste.clipboardManager.setPrimaryClip(ClipData.newPlainText("", text))
        CopyPaste.toast("'$text' bylo zkopírováno do schránky")
        true
    }
}
