package net.ralnevo.mapa

/**
 * One submitted IS search: the listener that received it (and through it the activity) and its
 * query.
 */
internal class SubmitHandler(val searchMenu: MapQueryTextListener, val query: String)
