/*
 * Keeps the on/off state of 30 map layers as a boolean list indexed by INDEX ordinals. Companion
 * lists run parallel to it and give each layer a label, a query key, a heading and a Bfu flag. The
 * state round-trips through a 30-character 0/1 string via toString and fromString. toURLPart and
 * urlZajemciForMapClick turn the state into query strings, and getMapType picks the base map from
 * the first two flags.
 */
package net.ralnevo.mapa.layers.model

import com.google.android.gms.maps.GoogleMap
import net.ralnevo.mapa.user.AccountManager

/**
 * The defaults switch on only visiblePfLines, visibleUserLines, visiblePfPoints, visiblePfsPoints,
 * visibleUserPoints, badAddress and visibleEmptyPoints, so a default instance prints as
 * 001101110101000000000000000000.
 */
data class Layers(
    val layers: MutableList<Boolean> = mutableListOf(
        false,false,true,true,false,
        true,true,true,false,true,
        false,true,false,false, false,
        false, false, false, false, false,
        false, false, false, false, false,false, false,
        false, false, false
    )): Comparable<Layers> {

    /**
     * Each constant's ordinal is its position in layers, NAMES, URL_NAMES, Cats and Bfu.
     * Reordering or inserting a constant shifts every stored 0/1 string and requires the same
     * change in every parallel list.
     */
    enum class INDEX{

        satelitniMapa,
        hybrydniMapa ,
        visiblePfLines,
        visibleUserLines,
        visibleFiber,
        visiblePfPoints,
        visiblePfsPoints,
        visibleUserPoints,
        visibleSectors,
        badAddress,
        bodyBezSpoju,
        visibleEmptyPoints,
        availability,
        zajemciFree,
        zajemciVsichni,
        zajemciMoji,
        podepsane,
        nepodepsane,
        neplatici,
        smazani,
        podvodnedomacnosti,
        zalohy,
        iz,
        izwifiareas,
        importance,
        drahota,
        najem,
        najemPrutok,
        ipt,
        rotace
    }

    /**
     * this() fills in the defaults first, and fromString then overwrites them.
     */
    constructor(str: String) : this() {
        fromString(str)
    }

    /**
     * Emits key=value& for every layer with a nonempty URL name, so the two base-map flags and
     * rotace are left out; for example, the defaults start with
     * visiblePfLines=true&visibleUserLines=true&visibleFiber=false&.
     */
    fun toURLPart(): String {
        val sb = StringBuilder()
        layers.forEachIndexed { i, it ->
            if (URL_NAMES[i].isNotEmpty()) {
                sb.append("${URL_NAMES[i]}=${it}&")
            }
        }
        // The combined zajemci flag counts only the moji and vsichni layers, not zajemciFree.
        sb.append("&zajemci=" + (layers[INDEX.zajemciMoji.ordinal] || layers[INDEX.zajemciVsichni.ordinal]))
        // String.replace rewrites every "id=" match, and in UNINPLEMENTED only the &id= key
        // matches (id_adresa= does not), so the login id lands right after &id=.
        if(AccountManager.accountEnabled()) {
            sb.append(UNINPLEMENTED.replace("id=", "id=" + AccountManager.login.id))
        }else{
            sb.append(UNINPLEMENTED)
        }
        return sb.toString()
    }

    override fun toString(): String {
        return layers.joinToString("") { if (it) "1" else "0" }
    }

    /**
     * Only the length is checked. Every character other than '1' reads as false, so a 30-character
     * string made of zeros or any other characters turns every layer off.
     */
    fun fromString(str: String) {
        val s = str.toCharArray()
        if (s.size != layers.size) {
            // Length mismatch: fall back to the default layer set
            Layers().layers.forEachIndexed { i, it ->
                layers[i] = it
            }
        } else {
            var idx = 0
            s.forEach {
                layers[idx++] = it == '1'
            }
        }
    }

    fun disableZajemci(){
        layers[INDEX.zajemciVsichni.ordinal] = false
        layers[INDEX.zajemciFree.ordinal] = false
        layers[INDEX.zajemciMoji.ordinal] = false
    }

    /**
     * Satellite wins when both base-map flags are set; with neither set, the normal map is used.
     */
    fun getMapType():Int{
        return if(layers[INDEX.satelitniMapa.ordinal])
            GoogleMap.MAP_TYPE_SATELLITE
        else if(layers[INDEX.hybrydniMapa.ordinal])
            GoogleMap.MAP_TYPE_HYBRID
        else
            GoogleMap.MAP_TYPE_NORMAL
    }

    fun usingZajemci():Boolean{
        return layers[INDEX.zajemciVsichni.ordinal]
                || layers[INDEX.zajemciFree.ordinal]
                || layers[INDEX.zajemciMoji.ordinal]
    }

    /**
     * Each pair here starts with &. After the three zajemci flags, the string adds the combined
     * flag, a fixed zajemciStari, rgZajemci=true and the login id.
     */
    fun urlZajemciForMapClick(): String {
        val sb = StringBuilder()
        listOf(INDEX.zajemciMoji.ordinal,INDEX.zajemciVsichni.ordinal,INDEX.zajemciFree.ordinal).forEach {
           sb.append("&${URL_NAMES[it]}=${layers[it]}")
        }
        sb.append("&zajemci=" + (layers[INDEX.zajemciMoji.ordinal] || layers[INDEX.zajemciVsichni.ordinal]))
            .append("&zajemciStari="+"182")
            .append("&rgZajemci=true")
            .append("&id=${AccountManager.login.id}")
        return sb.toString()
    }

    /**
     * Orders layer sets by their 0/1 strings. For equal lengths, the first differing layer
     * decides, and the side where it is true sorts after, e.g. 01... > 00....
     */
    override fun compareTo(other: Layers): Int {
        return toString().compareTo(other.toString())
    }

    companion object{
         /**
          * Fixed query tail that toURLPart appends. Its empty id= is filled with the login id when
          * the account is enabled.
          */
         val UNINPLEMENTED = "&contextMenu=false&log=false&id=&rgJmena=true&rgMajetek=true&rgZajemci=true&spravce=true&superadmin=false&funkce=2&searcherased=false&domain=net&mapType=interni&type=false&id_adresa=&locateUsers=false&locateUsersNot=false&showspeed=false&locateUsersAdmin=none&zoom=false&gmaptype=false&cross=false&zajemciStari=182"

         val NAMES = listOf(
            "Satelitní mapa",
            "Hybridní mapa",
            "Páteře",
            "Spoje",
            "Optika",
            "Body PF",
            "Body PF Servis",
            "Uživatelé",
            "Sektory",
            "Nepřesné body",
            "Body bez spojů",
            "Skrýt prázdné body",
            "Stav sítě",
            "Nepřebraní zájemci",
            "Všichni přebraní",
            "Moji zájemci",
            "Podepsané smlouvy",
            "Nepodep. smlouvy",
            "Neplatiči",
            "Zrušení uživatelé",
            "Podvodníci s domácností",
            "Podbarvit záložní spoje",
            "Instalace zdarma",
             "IZ WiFi Oblasti",
             "Znázorni důležitost",
             "Znázorni drahotu",
             "Znázorni nájem",
             "Znázorni nájem X průtok",
             "Povolená IPTV",
             "Rotace mapou"
        )
        /**
         * An empty entry means the layer has no query key, and toURLPart skips it.
         */
        val URL_NAMES = listOf(
            "",
            "",
            "visiblePfLines",
            "visibleUserLines",
            "visibleFiber",
            "visiblePfPoints",
            "visiblePfsPoints",
            "visibleUserPoints",
            "visibleSectors",
            "badAddress",
            "bodyBezSpoju",
            "visibleEmptyPoints",
            "availability",
            "zajemciFree",
            "zajemciVsichni",
            "zajemciMoji",
            "podepsane",
            "nepodepsane",
            "neplatici",
            "smazani",
            "podvodnedomacnosti",
            "zalohy",
            "iz",
            "izwifiareas",
             "importance",
             "drahota",
             "najem",
             "najemPrutok",
             "iptv",
             ""
        )

        /**
         * Only indices 0, 2, 9, 13, 16, 18, 21 and 29 carry a heading string; all the others are
         * null.
         */
        val Cats = listOf(
            "Podklad",
            null,
            "Položky mapy",
            null,
            null,
            null,
            null,
            null,
            null,
            "Doplňkové položky",
            null,
            null,
            null,
            "Zájemci",
            null,
            null,
            "Smlouvy",
            null,
            "Problémoví uživatelé",
            null,
            null,
            "Ostatní",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "Mapa"
        )

        /**
         * True for indices 0 to 12 and for 29 (rotace), false for 13 to 28.
         */
        val Bfu = listOf(
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            true
        )

    }
}
