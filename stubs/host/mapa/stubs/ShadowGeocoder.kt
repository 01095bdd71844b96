// Stand-in for the device's geocoder under Robolectric (registered in src/test/resources/robolectric.properties):
// it looks names and points up in the stand-in server's data (stubs/data.json), so results follow from the query.
package mapa.stubs

import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class ShadowGeocoder {

    private fun toAndroid(a: Address) = android.location.Address(Locale("cs", "CZ")).apply {
        latitude = a.lat
        longitude = a.lng
        thoroughfare = a.street
        subThoroughfare = a.number
        locality = a.city
        postalCode = a.zip
        setAddressLine(0, "${a.street} ${a.number}")
        setAddressLine(1, "${a.zip} ${a.city}")
    }

    /** The addresses nearest to the point, within 300 m. */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<android.location.Address> =
        StandInData.addresses.filter { it.metresTo(latitude, longitude) <= 300.0 }
            .sortedBy { it.metresTo(latitude, longitude) }.take(maxResults).map { toAndroid(it) }

    /** The addresses whose "street number, zip city" holds every word of the name, case and accents aside. */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<android.location.Address> {
        val words = fold(locationName).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        return StandInData.addresses.filter { a ->
            val text = fold("${a.street} ${a.number}, ${a.zip} ${a.city}")
            words.isNotEmpty() && words.all { text.contains(it) }
        }.take(maxResults).map { toAndroid(it) }
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double,
                            upperRightLatitude: Double, upperRightLongitude: Double): List<android.location.Address> =
        getFromLocationName(locationName, Int.MAX_VALUE).filter {
            it.latitude in lowerLeftLatitude..upperRightLatitude && it.longitude in lowerLeftLongitude..upperRightLongitude
        }.take(maxResults)

    private fun fold(s: String) =
        java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
}
