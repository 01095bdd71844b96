package net.ralnevo.mapa.search

/**
 * Exception raised while searching.
 *
 * @param message The exception message
 */
class SearchISException(message: String) : Exception(message)
