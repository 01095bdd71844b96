// Stand-in for org.jetbrains.anko browse(): only the forms the app calls.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens [url] with ACTION_VIEW; false when no activity can handle it. */
fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

fun AnkoContext<*>.browse(url: String, newTask: Boolean = false): Boolean = ctx.browse(url, newTask)
