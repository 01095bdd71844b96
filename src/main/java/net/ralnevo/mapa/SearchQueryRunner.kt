package net.ralnevo.mapa

/**
 * Runs the follow-up of a submitted IS search.
 */
internal class SearchQueryRunner(val submit: SubmitHandler)
