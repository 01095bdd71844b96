/*
 * Builds a Place from a page that starts with a '|'-separated header and continues with HTML
 * info-window tabs. parse takes the coordinates from the header, then reads the tab name after
 * each "#InfoWindowTabName\r\n" marker to record where each known tab sits. It uses those
 * positions to index the div.tab elements Jsoup finds in the same page. The tables in each found
 * tab are read row by row into the scalar fields or into the User, Device, Link, Asset and
 * Applicant lists, and any tab that is absent leaves its fields at their defaults and its list
 * empty.
 */
package net.ralnevo.mapa.details.model

import android.graphics.Color
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Instances come only from parse, which fills the fields tab by tab on a fresh object.
 */
class Place private constructor()
{
    /**
     * Set from the "Id v RalneVo:" row of the address table; stays 0 when that row is absent.
     */
    var id = 0
    var lat = 0.0
    var long = 0.0

    /**
     * Becomes true only when a tab whose name starts with "Adresa" was found.
     */
    var infotab = false

    var adresa = ""
    var note = ""
    var rent = ""
    var price = 0
    var importance = 0f
    /**
     * Stays 0 when the row is absent, but becomes -1 when the row is present and its number cannot
     * be read.
     */
    var sea_level = 0
    var assets_value = 0f
    var throughput = 0
    var iz_cable = false

    var users = ArrayList<User>()
    var devices = ArrayList<Device>()
    var links = ArrayList<Link>()
    var assets = ArrayList<Asset>()
    var applicants = ArrayList<Applicant>()

    companion object {
        // ParseException comes from the two date formats when a non-blank user or device date does
        // not match its pattern.
        @Throws(ParseException::class)
        fun parse(page:String?):Place?
        {
            // Null or blank input gives null; any other input must have at least three '|' fields
            // before its first '#', or the indexing below throws.
            if(page == null || page.isBlank()) return null

            val result = Place()

            val first = page.split("#")[0]
            val firstLineParts = first.split("|")
            result.lat = firstLineParts[1].toDouble()
            result.long = firstLineParts[2].toDouble()

            // drop(1) discards the text before the first marker, so each remaining piece begins
            // with a tab name.
            val pages = page.split("#InfoWindowTabName\r\n").drop(1)
            var usersTab = -1
            var devicesTab = -1
            var linksTab = -1
            var assetsTab = -1
            var applicantsTab = -1
            var infoTab = -1

            // counter is the index the tab is expected to have among the div.tab elements. A
            // "Dostupnost" tab advances it twice, so tabs after it land one place further on: the
            // names Adresa, Dostupnost, Uživatelé give infoTab 0 and usersTab 3.
            var counter = 0

            pages.forEach { tab ->
                val name = tab.trimStart()
                // Unrecognised names still take one position, and if a name repeats, the later
                // index wins.
                if(name.startsWith("Adresa")) infoTab = counter
                else if(name.startsWith("Uživatelé")) usersTab = counter
                else if(name.startsWith("Počítače")) devicesTab = counter
                else if(name.startsWith("Spoje")) linksTab = counter
                else if(name.startsWith("Majetek")) assetsTab = counter
                else if(name.startsWith("Zájemci")) applicantsTab = counter
                else if(name.startsWith("Dostupnost")) counter++
                counter++
            }

            val doc = Jsoup.parse(page)

            // The indexes computed above are used here directly, so the result is right only while
            // the div.tab order follows the marker order.
            var tabs:Elements = doc.select("div.tab")

            var elements:Elements?
            var infoRows:Elements
            var tableColumns:Elements

            if(infoTab != -1)
            {
                result.infotab = true
                elements = tabs[infoTab].select("table")
                // The address table is at adr1 and the numeric properties are at adr1 + 2; the
                // table between them is not read.
                var adr1 = 0

                elements.forEachIndexed { i, tableElement ->
                    if(i == adr1)
                    {
                        infoRows = tableElement.select("tr")

                        infoRows.forEach { infoRow ->
                            tableColumns = infoRow.select("td")
                            // Labels in the first cell are matched exactly after trimming, and
                            // unknown labels are ignored. The id uses toInt, which throws on
                            // non-numeric text, and iz_cable is true only for the exact value
                            // "Ano".
                            when (tableColumns[0].text().trim()) {
                                "Id v RalneVo:" -> result.id = tableColumns[1].text().toInt()
                                "", "Adresa:" -> {
                                    // Rows with an empty label continue the address. Each piece is
                                    // added after a comma, then commas and spaces at the ends are
                                    // trimmed, so "" plus "Main 1" gives "Main 1" and a following
                                    // unlabeled "Town" row gives "Main 1, Town".
                                    result.adresa += ", " + tableColumns[1].text()
                                    result.adresa = result.adresa.trim(',').trim()
                                }
                                "Poznámka:" -> result.note = tableColumns[1].text().trim()
                                "IZ (kabelová):" -> result.iz_cable = tableColumns[1].text() == "Ano"
                            }
                        }
                    }
                    else if(i == adr1 + 2)
                    {
                        infoRows = tableElement.select("tr")

                        infoRows.forEach { infoRow ->
                            tableColumns = infoRow.select("td")
                            // Unreadable numbers fall back to 0. Sea level instead takes the text
                            // before the first space, so "245 m" gives 245, and it falls back to
                            // -1.
                            when(tableColumns[0].text().trim()) {//vybírá podle headerů, tak se nebudou elementy se stejnou stukturou lišit
                                "Důležitost:" -> result.importance = tableColumns[1].text().toFloatOrNull() ?: 0f
                                "Nadmořská výška:" -> result.sea_level = tableColumns[1].text().trim().split(" ").firstOrNull()?.toIntOrNull() ?: -1
                                "Nájem:" -> result.rent = tableColumns[1].text()
                                "Drahota:" -> result.price = tableColumns[1].text().toIntOrNull() ?: 0
                                "Průtok:" -> result.throughput = tableColumns[1].text().toIntOrNull() ?: 0
                                "Majetek:" -> result.assets_value = tableColumns[1].text().toFloatOrNull() ?: 0f
                            }
                        }
                    }
                }
            }

            if(usersTab != -1) {
                val usersContent:Element = tabs[usersTab]
                elements = usersContent.select("table")
                val personTable = elements[0]
                val rows:Elements = personTable.select("tr")
                // The th cells of the first row map column titles to indexes, and a blank title
                // marks the colour column. Any column left at -1 gives its default value in every
                // User.
                var colsAtRow:Elements = rows[0].select("th")
                var patro = -1
                var byt = -1
                var pripojeni = -1
                var zobrazeni = -1
                var funkce = -1
                var nick = -1
                var barva = -1
                var spravce = -1

                colsAtRow.forEachIndexed { i, column ->
                    when(column.text().trim()) {//vybírá podle headerů, tak se nebudou elementy se stejnou stukturou lišit
                        "Patro" -> patro = i
                        "Byt" -> byt = i
                        "Připojení" -> pripojeni = i
                        "Jméno" -> zobrazeni = i
                        "Funkce" -> funkce = i
                        "Nick" -> nick = i
                        "Správce" -> spravce = i
                        "" -> barva = i
                    }
                }

                // Each User draws its colour from the cell's bgcolor through Color.parseColor,
                // which throws IllegalArgumentException on unknown colour text. Its id and
                // admin_id are the last '/' segment of the link href, so "a/b/42" gives 42, and
                // anything else gives -1.
                rows.forEach { row ->
                    colsAtRow = row.select("td")
                    // The header row holds only th cells, so it has no td and is skipped.
                    if(colsAtRow.isNotEmpty()) {
                        result.users.add(User(
                                color = if (barva > -1) Color.parseColor(colsAtRow[barva].attr("bgcolor")) else 0,
                                id = if (nick > -1) colsAtRow[nick].select("a").attr("href").split("/").last().toIntOrNull() ?: -1 else -1,
                                nick = if (nick > -1) colsAtRow[nick].select("a").text() else "",
                                name = if (zobrazeni > -1) colsAtRow[zobrazeni].text() else "",
                                role = if (funkce > -1) {
                                    colsAtRow[funkce].text().trim().let {
                                        // The texts "neznámá - N" for N of 1, 5, 6 and 10 are
                                        // replaced by fixed role names, and any other text is kept
                                        // unchanged.
                                        when (it) {
                                            "neznámá - 1" -> "předseda"
                                            "neznámá - 5" -> "ombudsman"
                                            "neznámá - 6" -> "člen krk"
                                            "neznámá - 10" -> "správní radní"
                                            else -> it
                                        }
                                    }
                                } else "",
                                floor = if (patro > -1) colsAtRow[patro].text() else "",
                                flat = if (byt > -1) colsAtRow[byt].text() else "",
                                date = if (pripojeni > -1) user_date_parser.parse(colsAtRow[pripojeni].text().let { if (it.isEmpty()) "1970-01-01" else it }) else Date(0L),
                                admin = if (spravce > -1) colsAtRow[spravce].select("a").text() else "",
                                admin_id = if (spravce > -1) colsAtRow[spravce].select("a").attr("href").split("/").last().toIntOrNull() ?: -1 else -1
                                )
                        )
                    }
                }
            }

            if(devicesTab != -1) {
                val devicesContent:Element = tabs[devicesTab]
                elements = devicesContent.select("table")
                val devicesTable = elements[0]
                val rows:Elements = devicesTable.select("tr")
                var colsAtRow:Elements
                rows.forEach { row ->
                    colsAtRow = row.select("td")
                    // Every row is indexed up to column 6, so each row must have at least seven td
                    // cells.
                    if(colsAtRow[1].text() != "IP") {//přeskočí řádek s hlavičkou
                        // True when the first cell contains any child element.
                        val has_children = colsAtRow[0].children().isNotEmpty()
                        // A blank up time or down time becomes null instead of being parsed.
                        val uptime = if (colsAtRow[5].text().isBlank()) null else device_date_parser.parse(colsAtRow[5].text())
                        val downtime = if (colsAtRow[6].text().isBlank()) null else device_date_parser.parse(colsAtRow[6].text())
                        // The device id is the last '/' segment of the link href, parsed with
                        // toInt, which throws on non-numeric text. Columns 3 and 2 are passed in
                        // that order, and the ping state starts as Device.PING_UNKNOWN.
                        result.devices.add(Device(
                                colsAtRow[1].select("a").attr("href").split("/").last().toInt(),
                                colsAtRow[1].select("a").text(),
                                colsAtRow[3].text(),
                                colsAtRow[2].text(),
                                colsAtRow[4].text(),
                                uptime,
                                downtime,
                                has_children,
                                Device.PING_UNKNOWN
                                )
                        )
                    }
                }
            }

            if(linksTab != -1) {
                val linksContent:Element = tabs[linksTab]
                elements = linksContent.select("table")
                val linksTable = elements[0]
                val rows:Elements = linksTable.select("tr")
                var colsAtRow:Elements

                rows.forEach { row ->
                    colsAtRow = row.select("td")
                    if(colsAtRow.isNotEmpty()) {
                        // Columns 0 and 2 must hold integers, since toInt throws otherwise, and
                        // column 3 becomes true only for the exact text "ano".
                        result.links.add(Link(colsAtRow[0].text().toInt(),
                                colsAtRow[1].text(),
                                colsAtRow[2].text().toInt(),
                                colsAtRow[3].text() == "ano",
                                colsAtRow[4].text()
                        ))
                    }
                }
            }

            if(assetsTab != -1) {
                val assetsContent:Element = tabs[assetsTab]
                elements = assetsContent.select("table")
                val assetsTable = elements[0]
                val rows:Elements = assetsTable.select("tr")
                var colsAtRow:Elements

                rows.forEach { row ->
                    colsAtRow = row.select("td")
                    if(colsAtRow.isNotEmpty())
                        // Rows whose second cell is empty or reads "Číslo" are skipped. That cell
                        // supplies both its text and its link href.
                        if(colsAtRow[1].text().isNotEmpty() && colsAtRow[1].text() != "Číslo")
                            result.assets.add(Asset(
                                    Color.parseColor(colsAtRow[0].attr("bgcolor")),
                                    colsAtRow[1].text(),
                                    colsAtRow[1].select("a").attr("href"),
                                    colsAtRow[2].text(),
                                    colsAtRow[3].text()
                            ))
                }
            }

            if(applicantsTab != -1) {
                val applicantsContent:Element = tabs[applicantsTab]
                elements = applicantsContent.select("table")
                val applicantsTable = elements[0]
                val rows:Elements = applicantsTable.select("tr")
                var colsAtRow:Elements

                rows.forEach { row ->
                    colsAtRow = row.select("td")
                    if(colsAtRow.isNotEmpty())
                            // The colour comes from the first cell's bgcolor as for assets, and
                            // column 5 falls back to -1 when it is not an integer.
                            result.applicants.add(Applicant(
                                    Color.parseColor(colsAtRow[0].attr("bgcolor")),
                                    colsAtRow[1].text(),
                                    colsAtRow[2].text(),
                                    colsAtRow[3].text(),
                                    colsAtRow[4].text(),
                                    colsAtRow[5].text().toIntOrNull() ?: -1,
                                    colsAtRow[6].text()
                            ))
                }
            }

            // When no known tab is present, the result carries only its coordinates.
            return result
        }

        // These two formats are shared by every parse call and use the default time zone and
        // locale. The user format reads dates only, and the device format adds the time of day.
        private val user_date_parser = SimpleDateFormat("yyyy-MM-dd")
        private val device_date_parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
