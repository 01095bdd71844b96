/*
 * Top-level coroutine dispatchers and scopes: ui runs work on the Android main thread, bg on the
 * default background pool.
 */
package net.ralnevo.mapa

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

//coroutine contexts and ui/bg scopes

val uiContext: MainCoroutineDispatcher = Dispatchers.Main
val bgContext: CoroutineDispatcher = Dispatchers.Default
val bg = CoroutineScope(bgContext)
val ui = CoroutineScope(uiContext)
