/*
 * Runs the map screen: showing the map, loading overlay images for the current view, and showing
 * details for tapped places in a bottom sheet with tabs. onCreate restores saved state, sets up
 * the shared helpers and the bottom sheet, then asks for the map; onMapReady stores mMap and
 * installs every map listener, so nothing that touches mMap should run before it. Taps go through
 * mapClick, which sets loadingState to 1 and starts a background task. The loadingState setter and
 * the sheet callback feed back into each other through popupState and maskHidding. Camera idle
 * events call loadMap, which keeps one cancellable loader job in layerLoaderCoroutine.
 */
package net.ralnevo.mapa

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_COLLAPSED
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_EXPANDED
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_HIDDEN
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_SETTLING

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

import kotlin.math.max

import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.ralnevo.mapa.com.Loader
import net.ralnevo.mapa.com.UrlBuilder
import net.ralnevo.mapa.com.UrlParser
import net.ralnevo.mapa.com.toPoint
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.details.CopyPaste
import net.ralnevo.mapa.details.DetailsPagesAdapter
import net.ralnevo.mapa.layers.IZWManager
import net.ralnevo.mapa.layers.LayersDialog
import net.ralnevo.mapa.layers.MapLocations
import net.ralnevo.mapa.layers.OverlayHolder
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.OverlaySpec
import net.ralnevo.mapa.mapfragment.TouchableSupportMapFragment
import net.ralnevo.mapa.search.SearchShit
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.UserDialog

class MapActivity : AppCompatActivity(), OnMapReadyCallback {

	/**
	 * Screen phase that drives the UI: 0 means nothing selected (sheet hidden, no marker, no
	 * progress), 1 means a lookup is running (sheet hidden, progress shown), 2 means a result is
	 * shown (sheet visible).
	 */
	var loadingState = 0
		set(value) {
			// The UI block switches on the property as it reads when the block runs, not on value;
			// the field is assigned only after the launch call returns.
			ui.launch {
				when (loadingState) {
					0 -> {
						if (bottomBehavior.state != STATE_HIDDEN)
							bottomBehavior.state = STATE_HIDDEN

						loading_progress.visibility = View.INVISIBLE
						// Clearing backupString means a recreated activity will not restore the
						// previous place in onMapReady.
						backupString = ""
						marker?.remove()
						marker = null
						adapter.pcFragment.hintShowed(false)
					}
					1 -> {
						if (bottomBehavior.state != STATE_HIDDEN)
							bottomBehavior.state = STATE_HIDDEN

						loading_progress.visibility = View.VISIBLE
						marker?.remove()
						marker = null
					}
					2 -> {

						// popupState 2 reopens the sheet expanded, and any other value reopens it
						// collapsed, so the sheet comes back at the size the user last left it.
						if (popupState != 2) {
							if (bottomBehavior.state != STATE_COLLAPSED) {
								bottomBehavior.state = STATE_COLLAPSED
							}
						} else {
							if (bottomBehavior.state != STATE_EXPANDED) {
								bottomBehavior.state = STATE_EXPANDED
							}
						}
						loading_progress.visibility = View.INVISIBLE
						adapter.pcFragment.hintShowed(true)
					}
				}
			}

			field = value
		}
	lateinit var searchView: SearchView
	/**
	 * Last place string shown in the sheet; it is kept in OverlayHolder across recreation and
	 * replayed through placeChanged.
	 */
	var backupString: String = ""
	internal lateinit var mMap: GoogleMap
	var defaultMap = true
	/**
	 * Set true by mapClick so that the next STATE_HIDDEN event, caused by state 1 hiding the
	 * sheet, does not count as the user dismissing it; that event clears the flag.
	 */
	var maskHidding: Boolean = false
	var overlay: GroundOverlay? = null
	var linkAddressId = UrlParser.UNDEFINED_ADRESS_ID
	/**
	 * 2 means expanded and 1 means collapsed, as set by the sheet callback.
	 */
	var popupState = 2
	lateinit var adapter: DetailsPagesAdapter
	var layerLoaderCoroutine: Job? = null
	var marker: Marker? = null
	var loadedSpec: OverlaySpec? = null
	/**
	 * Dp per physical pixel, the inverse of the display density; for example density 3 gives about
	 * 0.333.
	 */
	var pixelMultiplier: Float = 0f
	lateinit var layers: Layers
	lateinit var bottomBehavior: ViewPagerBottomSheetBehavior<View>
	lateinit var menuItemSearch: MenuItem


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		backupString = OverlayHolder.backupString
		// onSaveInstanceState always stores false, so only a fresh start moves the camera to the
		// preset location.
		defaultMap = savedInstanceState?.getBoolean("DEFAULT_MAP", true) ?: true
		popupState = savedInstanceState?.getInt("POPUP_STATE", 2) ?: 2
		linkAddressId = UrlParser.parseAddressIdFromIntent(intent)
		// The intent data is cleared after the address id has been read from it.
		intent.data = null
		Prefs.initPrefs(this)
		layers = Prefs.getLayers()
		AccountManager.load()
		setContentView(R.layout.activity_map)
		setSupportActionBar(main_bar)

		setupBottomSheet()
		// The context provider is set before Loader.initialize runs.
		Loader.getCtx = { this@MapActivity }
		Loader.initialize()

		SearchShit.initSearchShit(this)
		CopyPaste.initialize(this)


		// applyDimension of 1 dp returns the pixels per dp, so inverting it gives dp per pixel.
		pixelMultiplier = 1 / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, resources.displayMetrics)
		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

		mapFragment.getMapAsync(this)

	}


	override fun onMapReady(googleMap: GoogleMap) {
		mMap = googleMap
		// Rotate gestures follow the user's layer flag; tilt and zoom buttons are always off.
		mMap.uiSettings.isRotateGesturesEnabled = layers.layers[Layers.INDEX.rotace.ordinal]
		mMap.uiSettings.isZoomControlsEnabled = false
		mMap.uiSettings.isTiltGesturesEnabled = false
		mMap.mapType = layers.getMapType()
		mMap.setMaxZoomPreference(18F)
		mMap.setMinZoomPreference(10F)
		mMap.setLatLngBoundsForCameraTarget(MapLocations.MAP_BOUNDS)

		if (defaultMap)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapLocations.PILSEN, 12f))

		if (isLocationPermissionGranted())
			mMap.isMyLocationEnabled = true
		else
			requestPermissions()

		mMap.uiSettings.isMyLocationButtonEnabled = true

		mMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
			override fun onMapClick(latLng: LatLng) {
				collapseSearchIfOpened()
				// Taps are ignored while a lookup is running (state 1), so only one lookup runs at
				// a time.
				if (loadingState == 1)
					return

				mapClick(latLng)

			}
		})


		mMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
			override fun onMarkerClick(marker: Marker?): Boolean {
				collapseSearchIfOpened()
				if (loadingState == 1)
					return true

				// A marker tap is turned into a map tap at the finger position the touchable
				// fragment recorded, so tapping the marker selects the spot under the finger.
				val touchable = supportFragmentManager.findFragmentById(R.id.map) as TouchableSupportMapFragment
				val position = touchable.getLastTouchPosition()
				val latLng = mMap.projection.fromScreenLocation(Point(position.x.toInt(), position.y.toInt()))


				mapClick(latLng)
				// Returning true stops the map's default marker handling.
				return true
			}
		})

		mMap.setOnMapLongClickListener {
			mapLongClick(it)
		}

		mMap.setOnMyLocationButtonClickListener(object : GoogleMap.OnMyLocationButtonClickListener {
			override fun onMyLocationButtonClick(): Boolean {
				collapseSearchIfOpened()
				// Returning true in both branches stops the default camera move, so
				// zoomIfNecessary decides the zoom.
				val location = mMap.myLocation ?: run {
					Toast.makeText(this@MapActivity, "Poloha nezjištěna", Toast.LENGTH_SHORT).show()
					return true
				}
				mMap.animateCamera(zoomIfNecessary(LatLng(location.latitude, location.longitude)), 800, null)

				return true
			}
		})


		mMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
			override fun onCameraIdle() {

				val location = mMap.cameraPosition.target
				val visibleRegion = mMap.projection.visibleRegion

				val zoom = mMap.cameraPosition.zoom

				// Half of the map view's longer side, used as the half-width of a square around
				// the screen centre.
				val longestSideInPixels: Int =
						max(supportFragmentManager.findFragmentById(R.id.map)!!.view!!.width, supportFragmentManager.findFragmentById(R.id.map)!!.view!!.height) / 2

				val bearing = mMap.cameraPosition.bearing

				val centralPoint = PointF(mMap.projection.toScreenLocation(location))
				// For a 1080x1920 view: half-side 960 and centre (540, 960), so A is (1500, 0) at
				// top right and B is (-420, 1920) at bottom left.
				val pointA = PointF(centralPoint.x + longestSideInPixels, centralPoint.y - longestSideInPixels)
				val pointB = PointF(centralPoint.x - longestSideInPixels, centralPoint.y + longestSideInPixels)

				// The corners are rotated by the camera bearing around the centre before being
				// converted to map coordinates, so the requested area follows a rotated map.
				val rotatedA = MapLocations.rotateAround(pointA, bearing, centralPoint)
				val rotatedB = MapLocations.rotateAround(pointB, bearing, centralPoint)

				val startLoc = mMap.projection.fromScreenLocation(rotatedA.toPoint())
				val endLoc = mMap.projection.fromScreenLocation(rotatedB.toPoint())

				val spec = OverlaySpec(Layers(layers.layers), zoom, location, startLoc, endLoc, pointA, pointB)

				// On the first idle event after recreation, a bitmap and spec kept in
				// OverlayHolder are reused as the overlay if they still cover the view at the same
				// zoom.
				if (loadedSpec == null && OverlayHolder.holdedValues.first != null && OverlayHolder.holdedValues.second != null) {

					val holdedBitmap = OverlayHolder.holdedValues.first!!
					val holdedSpec = OverlayHolder.holdedValues.second!!
					if (holdedSpec.isInsideBoundaries(visibleRegion) && holdedSpec.zoom == zoom) {
						loadedSpec = holdedSpec

						val bitmap = BitmapDescriptorFactory.fromBitmap(holdedBitmap)
						val options = GroundOverlayOptions()
								.image(bitmap)
								.positionFromBounds(holdedSpec.bounds)
						overlay?.remove()
						overlay = mMap.addGroundOverlay(options)
					}

				}
				// the loaded overlay still covers the visible area at this zoom, no reload needed
				if (loadedSpec?.zoom == zoom && loadedSpec?.isInsideBoundaries(visibleRegion) == true) {
					return
				}

				// Any overlay download still running for an older view is dropped before a new one
				// starts.
				layerLoaderCoroutine?.cancel()
				layerLoaderCoroutine = null

				loadMap(spec)
			}
		})
		// A link address takes precedence: it is resolved to a location and treated as a tap
		// there; without one, the saved place string is replayed if there is one.
		if (linkAddressId == UrlParser.UNDEFINED_ADRESS_ID) {
			if (backupString.isNotEmpty())
				placeChanged(backupString)

		} else {
			SearchShit.addressIdToLoc(linkAddressId) { loc ->
				mMap.animateCamera(zoomIfNecessary(loc), 800, null)
				mapClick(loc)
			}

		}

		// The IZ Wifi areas are drawn at startup only when their layer flag is on.
		if (layers.layers[Layers.INDEX.izwifiareas.ordinal]) {
			showIZWAreas()
		}


	}

	/**
	 * Entry point for every selection, from a map tap, a marker tap or the details pages.
	 */
	fun mapClick(location: LatLng) {
		maskHidding = true
		loadingState = 1
		bg.launch { MapClickTask(this@MapActivity, location).run() }
	}

	private fun mapLongClick(location: LatLng) {
		collapseSearchIfOpened()
		// Unlike a tap, a long press does not change loadingState or the sheet before its task
		// runs.
		bg.launch { MapLongClickTask(this@MapActivity, location).run() }
	}

	internal fun loadMap(spec: OverlaySpec) {
		// loadedSpec is set before the download finishes, so later idle events at the same zoom
		// inside this area do not request it again.
		loadedSpec = spec
		loading_progress.visibility = View.VISIBLE
		layerLoaderCoroutine?.cancel()
		val url = UrlBuilder.map(spec, pixelMultiplier)
		Log.d("zoom", "zoom: ${spec.zoom}")
		Log.d("url", "zoom: $url")

		// Loader.loadBytes returns the job, which is kept so the next loadMap or camera idle event
		// can cancel it.
		layerLoaderCoroutine = Loader.loadBytes(url, MapLoadCallback(this, spec))

	}


	private fun isLocationPermissionGranted(): Boolean {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	}

	private fun requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int,
	                                        permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == 0) {
			// Permission is checked again instead of reading grantResults; if it is still denied,
			// the location layer stays off.
			if (isLocationPermissionGranted())
				mMap.isMyLocationEnabled = true
		}
	}

	private fun setupBottomSheet() {

		bottom_sheet_toolbar?.title = "Adresa"

		adapter = DetailsPagesAdapter(supportFragmentManager)

		// Places picked in the details pages move the camera with a 400 ms animation and are then
		// selected like a map tap.
		adapter.setMapClickCallback { location ->
			mMap.animateCamera(zoomIfNecessary(location), 400, null)
			mapClick(location)
		}

		bottom_sheet_viewpager.adapter = adapter


		bottom_sheet_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrollStateChanged(state: Int) {
			}

			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			}

			override fun onPageSelected(position: Int) {
				adapter.lastSelection = position
				// Tells the pcFragment page whether it is the page now selected.
				adapter.pcFragment.hintSelected(position == adapter.pcIndex)
			}

		})

		bottom_sheet_tabs.setupWithViewPager(bottom_sheet_viewpager)

		bottomBehavior = ViewPagerBottomSheetBehavior.from(bottom_sheet as LinearLayout)
		bottomBehavior.isHideable = true

		// The sheet starts hidden and is shown only when loadingState becomes 2.
		bottomBehavior.state = STATE_HIDDEN



		bottomBehavior.setBottomSheetCallback(object : ViewPagerBottomSheetBehavior.BottomSheetCallback() {

			override fun onStateChanged(bottomSheet: View, newState: Int) {
				// A hide event that maskHidding does not mark comes from the user dismissing the
				// sheet; it clears the selection and resets the next opening to expanded.
				if (newState == STATE_HIDDEN && loadingState != 0) {
					if (maskHidding)
						maskHidding = false
					else {
						loadingState = 0
						popupState = 2
					}
				}
				// Bottom padding equal to the sheet's visible height keeps the map's controls and
				// centre above the sheet; a hidden or moving sheet gets none.
				mMap.setPadding(0, 0, 0, 0)
				if (newState == STATE_COLLAPSED) {
					popupState = 1
					maskHidding = false
					mMap.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.bottom_bar_size))
					moveIfMarkerHidden(false)
				}
				if (newState == STATE_EXPANDED) {
					popupState = 2
					maskHidding = false
					mMap.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.bottom_sheet_size))
					moveIfMarkerHidden(true)
				}

			}

			override fun onSlide(bottomSheet: View, slideOffset: Float) {

			}
		})

		bottom_sheet_toolbar.setOnClickListener {
			// The toolbar toggles only between expanded and collapsed; a tap in any other state
			// does nothing.
			when (bottomBehavior.state) {
				ViewPagerBottomSheetBehavior.STATE_EXPANDED -> {
					bottomBehavior.state = ViewPagerBottomSheetBehavior.STATE_COLLAPSED
				}
				ViewPagerBottomSheetBehavior.STATE_COLLAPSED -> {
					bottomBehavior.state = ViewPagerBottomSheetBehavior.STATE_EXPANDED
				}
			}
		}

		bottom_sheet_toolbar.setOnLongClickListener(MarkerLongClickListener(this))


	}

	internal fun moveIfMarkerHidden(fullSize: Boolean) {
		marker?.let { marker ->
			val markerPosition = marker.position
			val bottomPanelSize = resources.getDimensionPixelSize(if (fullSize) R.dimen.bottom_sheet_size else R.dimen.bottom_bar_size)
			val visibleAreaSize = supportFragmentManager.findFragmentById(R.id.map)!!.view!!.height


			val pixels = mMap.projection.toScreenLocation(markerPosition) // pixels
			// Nothing moves unless the marker lies between the panel's top edge and the bottom of
			// the map view.
			if (visibleAreaSize - bottomPanelSize > pixels.y || visibleAreaSize < pixels.y) return

			// Example: view height 1920, panel 600, marker y 1500 and density 3 give 1500 - 1320 +
			// 90 = 270, so moving the target down 270 px places the marker 30 dp above the panel.
			val offset = pixels.y - (visibleAreaSize - bottomPanelSize) + 30 / pixelMultiplier
			val targetPoint = mMap.projection.toScreenLocation(mMap.cameraPosition.target)
			val newTargetPoint = Point(targetPoint.x, targetPoint.y + offset.toInt())

			mMap.animateCamera(CameraUpdateFactory.newLatLng(mMap.projection.fromScreenLocation(newTargetPoint)), 200, null)
		}
	}

	internal fun placeChanged(placeString: String) {
		bg.launch { PlaceChangedTask(this@MapActivity, placeString).run() }
	}

	/**
	 * Back closes in steps: expanded to collapsed, collapsed or settling to hidden, and only then
	 * the default handling.
	 */
	override fun onBackPressed() {
		val state = bottomBehavior.state
		if (state == ViewPagerBottomSheetBehavior.STATE_EXPANDED)
			bottomBehavior.state = ViewPagerBottomSheetBehavior.STATE_COLLAPSED
		else if ((state == STATE_SETTLING) or (state == ViewPagerBottomSheetBehavior.STATE_COLLAPSED)) {
			bottomBehavior.state = ViewPagerBottomSheetBehavior.STATE_HIDDEN
		} else {
			super.onBackPressed()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// backupString goes to the static holder rather than the bundle; onCreate reads it back
		// from there.
		OverlayHolder.backupString = backupString
		outState.putBoolean("DEFAULT_MAP", false)
		outState.putInt("POPUP_STATE", popupState)
	}


	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.bar_menu, menu)
		menuItemSearch = menu!!.findItem(R.id.action_search)
		menuItemSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
			override fun onMenuItemActionExpand(p0: MenuItem): Boolean {
				// Opening search clears a shown result (state 2 to 0), which hides the sheet and
				// removes the marker.
				if(loadingState == 2) {
					loadingState = 0
				}
				return true
			}

			override fun onMenuItemActionCollapse(p0: MenuItem): Boolean {
				return true
			}
		})
		searchView = menuItemSearch.actionView as SearchView
		searchView.queryHint = "Najít adresu..."
		searchView.suggestionsAdapter = SearchShit.adapter
		searchView.setOnQueryTextListener(MapQueryTextListener(this))
		searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
			override fun onSuggestionSelect(position: Int): Boolean {

				return true
			}

			override fun onSuggestionClick(position: Int): Boolean {
				val string = SearchShit.positionToText(position)
				// A picked suggestion fills the query with a trailing space without submitting it.
				searchView.setQuery("$string ", false)
				return true
			}
		})

		// Search closes when its text field loses focus.
		searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
			override fun onFocusChange(p0: View?, hasFocus: Boolean) {
				if (!hasFocus) {
					collapseSearchIfOpened()
				}
			}
		})
		return super.onCreateOptionsMenu(menu)
	}


	fun collapseSearchIfOpened() {
		menuItemSearch.collapseActionView()

	}


	/**
	 * Zooms in to 16 only when the map is zoomed out further; for example zoom 12 becomes 16,
	 * while zoom 17 stays at 17.
	 */
	fun zoomIfNecessary(newLatLng: LatLng): CameraUpdate {
		val currentZoom = mMap.cameraPosition.zoom
		return if (currentZoom < 16f)
			CameraUpdateFactory.newLatLngZoom(newLatLng, 16f)
		else
			CameraUpdateFactory.newLatLng(newLatLng)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		when (item.itemId) {
			R.id.menu_layers -> showLayersDialog()
			R.id.menu_user -> showUserDialog()
		}

		// Every menu item is reported as handled, including ids neither branch matches.
		return true
	}

	private fun showUserDialog() = UserDialog.showDialog(this, UserDialog.LoginReason.USER)

	private fun showLayersDialog() {
		// The current flags, URL part and map type are captured before the dialog, so the handler
		// can compare them with the new selection; the dialog gets a separate Layers object.
		val prevIzwifi = layers.layers[Layers.INDEX.izwifiareas.ordinal]
		val url = layers.toURLPart()
		val prevType = layers.getMapType()

		LayersDialog.showDialog(this, Layers(layers.layers), LayersSelectedHandler(this, url, prevIzwifi, prevType))
	}

	internal fun showIZWAreas() {
		// The area data is downloaded and parsed only once; later calls just draw the polygons
		// already parsed.
		if (!IZWManager.initialized)
			Loader.loadString(UrlBuilder.izwAreas()) { result: String ->
				try {
					IZWManager.parse(result)
					IZWManager.addPolygons(mMap)
				} catch (e: Exception) {
					// Download or parse errors are shown as a long toast with the exception
					// message.
					Toast.makeText(this@MapActivity, "Chyba při načítání IZ Wifi:" + e.message, Toast.LENGTH_LONG).show()
				}
			}
		else
			ui.launch {
				IZWManager.addPolygons(mMap)
			}


	}

	internal fun hideIZWAreas() {
		ui.launch { RemovePolygonsTask().run() }
	}

	override fun onPause() {
		// The hint is hidden while paused, and onResume shows it again only when a result is on
		// screen (state 2).
		adapter.pcFragment.hintShowed(false)
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		if (loadingState == 2)
			adapter.pcFragment.hintShowed(true)
	}


}
