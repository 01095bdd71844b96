@file:JvmName("CopyPasteKt")

package net.ralnevo.mapa.details

import android.content.ClipData
import android.widget.TextView

fun TextView.makeCopyable() {
    setOnLongClickListener {
        // Blank text copies nothing but still consumes the long click.
        if (text.isBlank())
            return@setOnLongClickListener true
        CopyPaste.clipboardManager.setPrimaryClip(ClipData.newPlainText("", text))
        CopyPaste.toast("'$text' bylo zkopírováno do schránky")
        // true marks the long click as handled, so no normal click follows.
        true
    }
}
