package net.ralnevo.mapa.search.model

/**
 * Single search result entry.
 *
 * @param nick_dns dns name of the node
 * @param name_devuser user name
 * @param address nearest known address
 */
class SearchResult(
    val id_ip: String,
    val nick_dns: String,
    val name_devuser: String,
    val address: String,
    val address_id: Int
)
