/*
 * Builds request URLs for the map and login servers, tagging most map endpoints with
 * source=android. The overlay URL comes from an OverlaySpec: its pixel corners are scaled by twice
 * the caller's multiplier, then shrunk for the zoom's fractional part, and written out as width
 * and height. The integer zoom plus one goes in as z.
 */
package net.ralnevo.mapa.com

import android.graphics.Point
import android.graphics.PointF
import com.google.android.gms.maps.model.LatLng
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.OverlaySpec

object UrlBuilder {

    private const val SOURCE: String = "android"

    // The two servers' addresses; the settings mapa.base and mapa.login.base point them elsewhere.
    private val BASE: String get() = System.getProperty("mapa.base") ?: "https://is.isp.example"
    private val LOGIN_BASE: String get() = System.getProperty("mapa.login.base") ?: "https://login.isp.example"
    /**
     * BASE is a getter, so the property is read again for every URL built, and a changed setting
     * takes effect on the next call.
     */
    private val MAPA: String get() = "$BASE/googlemapa"

    fun click(loc: LatLng, l: Layers): String {
        // The query part for interested parties is added only when the layers use it; otherwise
        // the URL ends after lng.
        return "$MAPA/data.php?source=$SOURCE&locate&spravce=true&rgJmena=true&rgMajetek=true&lat=${loc.latitude}&lng=${loc.longitude}${if (l.usingZajemci()) l.urlZajemciForMapClick() else ""}"
    }

    fun map(l: Layers, zoom: Int, ne: LatLng, sw: LatLng, nePixels: PointF, swPixels: PointF): String {
        // Width is ne.x minus sw.x and height is sw.y minus ne.y, because screen y grows downward.
        return "$MAPA/background.php?source=$SOURCE&ne=${ne.latitude},${ne.longitude}&sw=${sw.latitude},${sw.longitude}&w=${nePixels.x - swPixels.x}&h=${swPixels.y - nePixels.y}&z=${zoom + 1}&lat=false&lng=false&${l.toURLPart()}"
    }

    fun map(spec: OverlaySpec, multiplier: Float): String {
        return map(
                spec.layers,
                spec.zoom.toInt(),
                spec.ne,
                spec.sw,
                spec.nePixels
                        .multiply(multiplier * 2)
                        .fixZoom(spec.zoom),
                spec.swPixels
                        .multiply(multiplier * 2)
                        .fixZoom(spec.zoom)
        )
    }

    //compensate for the fractional part of the zoom level
    fun PointF.fixZoom(zoom: Float): PointF {
        val d = zoom.toDouble()
        // Example: zoom 12.5 gives 2^0.5 ≈ 1.414, so scale ≈ 0.707; with multiplier 1 an ne.x of
        // 100 becomes 200, then about 141, and z is 13.
        val scale: Float = 1f / 2.0.pow(d - floor(d)).toFloat()
        return this.multiply(scale)
    }

    fun dbSearchAdress(id: Int): String {
        return "$MAPA/dbsearch.php?source=$SOURCE&element=address&value=$id"
    }

    fun zajemciClick(loc: LatLng): String {
        return "$MAPA/click_zajemci.php?source=$SOURCE&lat=${loc.latitude}&lng=${loc.longitude}"
    }

    fun linkUrl(id: Int): String {
        return "$BASE/spoje/$id"
    }

    fun devSearch(): String {
        return "$BASE/zarizeni/"
    }

    fun izwAreas(): String {
        return "$MAPA/izareas.php?source=$SOURCE&id_spravce=-1"
    }

    fun login(): String {
        return LOGIN_BASE
    }

    fun mapLogin(): String {
        return "$MAPA/user_info.php"
    }

    fun ping(): String{
        return "$MAPA/ping.php?source=$SOURCE"
    }

    fun userSearch(): String {
        return "$BASE/uzivatele/"
    }
}

fun PointF.multiply(multiplier: Float): PointF {
    return PointF(x * multiplier, y * multiplier)
}

fun PointF.toPoint(): Point {
    return Point(x.roundToInt(), y.roundToInt())
}
