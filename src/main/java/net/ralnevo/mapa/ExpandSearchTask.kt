/*
 * Expands the search action view and puts the submitted query in it without submitting it.
 */
package net.ralnevo.mapa

internal class ExpandSearchTask(private val runner: SearchQueryRunner) {

    fun run() {
        runner.submit.searchMenu.activity.menuItemSearch.expandActionView()
        runner.submit.searchMenu.activity.searchView.setQuery(runner.submit.query, false)
    }
}
