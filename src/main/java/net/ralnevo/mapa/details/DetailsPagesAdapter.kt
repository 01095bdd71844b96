/*
 * Builds the tab pages of a place's detail view. setPlace publishes the place through PlaceHolder,
 * which notifies its listeners, then rebuilds the parallel fragmentList and titleList. Each
 * non-empty section gets one page, in a fixed order, and then the pager is notified. The six
 * fragment instances are created once and reused for every place. Because getItemPosition returns
 * POSITION_NONE, the pager drops and re-fetches all pages after each notify.
 */
package net.ralnevo.mapa.details

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.android.gms.maps.model.LatLng

import net.ralnevo.mapa.details.fragments.ApplicantFragment
import net.ralnevo.mapa.details.fragments.AssetFragment
import net.ralnevo.mapa.details.fragments.DeviceFragment
import net.ralnevo.mapa.details.fragments.InfoFragment
import net.ralnevo.mapa.details.fragments.LinkFragment
import net.ralnevo.mapa.details.fragments.UserFragment
import net.ralnevo.mapa.details.model.Place

class DetailsPagesAdapter(val fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    var fragmentList = mutableListOf<Fragment>()
    val titleList = mutableListOf<String>()

    var infoFragment = InfoFragment()
    var userFragment = UserFragment()
    var pcFragment = DeviceFragment()
    var linkFragment = LinkFragment()
    var assetFragment = AssetFragment()
    var applicantFragment = ApplicantFragment()

    /**
     * Position of the device page in the current tab list, or -1 when the place has no devices.
     */
    var pcIndex = -1

    /**
     * Index of the last selected tab, or -1. setPlace clamps it to the new tab count.
     */
    var lastSelection = -1

    fun setPlace(place: Place?) {
        fragmentList.clear()
        titleList.clear()

        PlaceHolder.place = place
        pcIndex = -1
        if (place == null) {
            this.notifyDataSetChanged()
            return
        }

        if(place.infotab) {
            fragmentList.add(infoFragment)
            titleList.add("INFO")
        }

        if (place.users.isNotEmpty()) {
            fragmentList.add(userFragment)
            titleList.add("UŽIVATELÉ")
        }
        if (place.devices.isNotEmpty()) {
            fragmentList.add(pcFragment)
            titleList.add("POČÍTAČE")
            // The device page's position depends on the tabs before it; for example, with the info
            // and users tabs present it is 2.
            pcIndex = titleList.size - 1
        }
        if (place.links.isNotEmpty()) {
            fragmentList.add(linkFragment)
            titleList.add("SPOJE")
        }
        if (place.assets.isNotEmpty()) {
            fragmentList.add(assetFragment)
            titleList.add("MAJETEK")
        }
        if (place.applicants.isNotEmpty()) {
            fragmentList.add(applicantFragment)
            titleList.add("ZÁJEMCI")
        }
        // A previous selection of 4 on a place with 3 tabs becomes 2. A place with no sections
        // gives -1.
        lastSelection = minOf(lastSelection, titleList.size - 1)
        // The device fragment gets a positive hint only when its tab exists and is the remembered
        // selection.
        pcFragment.hintSelected(pcIndex >= 0 && lastSelection == pcIndex)

        this.notifyDataSetChanged()
    }

    // stránky se mění s místem, proto se fragmenty vždy znovu vytvoří
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): String = titleList[position]

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    /**
     * Hands the map-click callback to the reused link fragment, so it applies to every later
     * place.
     */
    fun setMapClickCallback(mapClickCallback: (position: LatLng) -> Unit) {
        linkFragment.mapClickCallback = mapClickCallback
    }
}
