/*
 * Hosts a Mapbox map inside a fragment and draws on it the targets, fire points, knp points and a
 * path that callers pass in as parallel lists. All drawing goes through one point, one polyline
 * and one polygon annotation manager, which onViewCreated creates. Callers must fill the data
 * through setMapParams, setTrgTable, setTrgData, setKnpData and setPathCoords before the view is
 * created, because onViewCreated loads the style from styleUri and showData draws whatever lists
 * are set at that moment. A map tap goes to showPlace, which either extends the ruler or converts
 * the point with GaussKrugerPoint or UtmConverter and fills the linked edit fields. A marker tap
 * opens a balloon that follows the marker while the map is dragged; tapping the balloon starts
 * MainTrgFire. In mode 4, set by enterTargetMode, dragging instead recomputes distance, azimuth
 * and offsets from the first target to the map centre, and the shared busy, trackLocation and
 * keyed annotation maps tie these paths together.
 */
package proxy.mapbox

import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Html
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.google.maps.android.SphericalUtil
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.localization.localizeLabels
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import tools.MarkerIconWithText
import tools.GaussKrugerPoint
import tools.KrdCalculator
import tools.GeoConverter
import tools.UtmConverter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import ndk_gate.NDK_Gate
import caltaro.anote.MainActivity
import caltaro.anote.MainTrgFire
import trbw.note_2b14.R

/**
 * The fragment is itself the listener for map clicks, long clicks, view clicks and move gestures,
 * so one instance routes all user input through onMapClick, onMapLongClick, onClick and onMove.
 */
class ProxyMapBox : Fragment(), OnMapClickListener, OnMapLongClickListener, View.OnClickListener, OnMoveListener {

    /**
     * Set in onCreateView; every findViewById in onViewCreated, setupViews and enterTargetMode
     * reads from it, so those must run after onCreateView.
     */
    lateinit var rootView: View

    /**
     * These three views are looked up in setupViews and again in enterTargetMode; whichever of the
     * two runs last decides their visibility.
     */
    private var messLayout: RelativeLayout? = null
    private var keepLineBox: CheckBox? = null
    private var messDeleteButton: ImageButton? = null

    var mapboxMap: MapboxMap? = null
        private set
    private var annotationPlugin: AnnotationPlugin? = null
    /**
     * One manager holds every point marker: current place, targets, knp points and fire points.
     * Each marker creation also registers another click listener on it.
     */
    var pointManager: PointAnnotationManager? = null
        private set
    var polylineManager: PolylineAnnotationManager? = null
        private set
    var polygonManager: PolygonAnnotationManager? = null
        private set
    private var gesturesPlugin: GesturesPlugin? = null
    private var pendingOptions: PointAnnotationOptions? = null
    /**
     * The current-place marker from showPlace. It is deleted before each new placement and also by
     * placeNamedPoint and placeTarget, so at most one such marker stays on the map through these
     * paths.
     */
    private var myMarker: PointAnnotation? = null

    /**
     * Takes the position of the first fire point or knp point drawn while it is still null; later
     * draws leave it unchanged.
     */
    var startPoint: Point? = null
    /**
     * Assigned only by moveCamera, and only when the point passes the latitude and longitude range
     * check there.
     */
    lateinit var cameraOptions: CameraOptions
    var mapView: MapView? = null
        private set
    /**
     * Position of the marker whose balloon is open. onMove and onMoveEnd move the balloon only
     * while this is non-null, and showPlace and the balloon click reset it to null.
     */
    var targetPoint: Point? = null
    /**
     * Screen pixel of targetPoint at drag start or at the last re-anchoring; onMove measures the
     * balloon's drift against it.
     */
    var screenCoord: ScreenCoordinate? = null
    var labelView: TextView? = null
        private set
    var bodyView: TextView? = null
        private set
    var balloonLayout: LinearLayout? = null
        private set
    var balloonFrame: ConstraintLayout? = null
        private set
    /**
     * Cloned from balloonFrame at each marker click; later connect calls offset the balloon from
     * the frame's top-left by the target's pixel coordinates.
     */
    var constraintSet: ConstraintSet? = null
        private set
    /**
     * Set to this in onViewCreated; it supplies context and resources, and serves as the balloon's
     * click listener.
     */
    lateinit var owner: ProxyMapBox
    /**
     * Assigned only by setMapParams, so setMapParams must run before showPlace or the ruler write
     * to it.
     */
    lateinit var hintView: TextView

    /**
     * Filled by setEditFields and setSecondEditFields; showPlace writes the same coordinates into
     * both sets and turns their text red.
     */
    private var hemiSpinner: Spinner? = null
    private var fpXEdit: EditText? = null
    private var fpYEdit: EditText? = null
    private var fpNzEdit: EditText? = null
    private var xEdit: EditText? = null
    private var yEdit: EditText? = null
    private var nzEdit: EditText? = null

    private var rulerButton: ImageButton? = null
    private var changeButton: ImageButton? = null
    private var gpsButton: ImageButton? = null
    private var askButton: ImageButton? = null

    private var rulerLine: PolylineAnnotation? = null
    /**
     * Ruler vertices in tap order; cleared when the ruler is switched on and trimmed by the delete
     * button.
     */
    private var rulerPoints: ArrayList<Point> = ArrayList()

    /**
     * Shown only in mode 4 while KeepLine is checked; updateCurrentInfo writes to it only while it
     * is not INVISIBLE.
     */
    private var currDataView: TextView? = null
    private var trgLocView: ImageView? = null

    /**
     * Position of the first target in mode 4, the origin of distance and azimuth in
     * updateCurrentInfo; null disables those updates in onMove.
     */
    private var followPoint: Point? = null
    private var selectedIndex = -1

    private var trgFire: MainTrgFire? = null
    /**
     * True while updateCurrentInfo runs; onMove skips queueing another update while it is set.
     */
    private var isUpdating = false

    /**
     * The listeners are kept as fields so onDestroy can remove the same instances it registered in
     * setupLocation.
     */
    private val bearingListener = OnIndicatorBearingChangedListener { applyBearing(it) }
    private val positionListener = OnIndicatorPositionChangedListener { applyCenter(it) }

    /**
     * Guards map taps and marker taps. It is set on entry and released clickDelay milliseconds
     * later or at the end of a drag, so a second tap within 200 ms does nothing.
     */
    val busy = AtomicBoolean(false)
    val clickDelay = 200L

    private val logTag = "ProxyMapBox"
    private val colorMagenta = Color.argb(200, 255, 0, 255)
    private val colorRed = Color.argb(200, 255, 0, 0)
    private val colorBlue = Color.rgb(0, 0, 255)
    private val colorYellow = Color.rgb(255, 255, 0)
    private val colorDarkGray = Color.rgb(20, 20, 20)
    private val colorOrange = Color.argb(255, 241, 122, 10)

    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Used for button sizes; it stays 40 until setupViews recomputes it from the screen size.
     */
    private var iconSize = 40
    private var defaultCenter: Point = Point.fromLngLat(38.0, 55.0)
    private var defaultZoom = 4.0
    private var secondZoom = 4.0
    /**
     * Toggled by the GPS button; while false, puck position and bearing updates do not move the
     * camera.
     */
    private val trackLocation = AtomicBoolean(false)
    var isShowAll = false
        private set
    private var showSectors = false
    var gridMode = 1
        private set
    private var styleUri = "mapbox://styles/mapbox/outdoors-v11"
    /**
     * Value 2 selects the satellite style in setMapParams. Values of 2 or more also thin the grid
     * lines, and values above 1 give target sectors a white fill.
     */
    var mapStyleType = 0
        private set
    /**
     * Value 2 selects UtmConverter. Value 1 selects GaussKrugerPoint with a false flag, and any
     * other value selects GaussKrugerPoint with a true flag and the SK42 label.
     */
    var coordSystem = 1
        private set
    private var hasPointMode = false
    /**
     * Number of angle units in a full circle; angles and azimuths are stored in these units. With
     * 60, one unit is 6°, so angle 15 points at 90°.
     */
    private var sectorDivisions = 60

    /**
     * Set to 4 only by enterTargetMode. Mode 4 changes how dragging, the KeepLine box and target
     * balloons behave.
     */
    var mode = 0
        private set
    var moveDistance = 0
    /**
     * Offsets passed unchanged to every GaussKrugerPoint and KrdCalculator built here; setOffsets
     * sets them.
     */
    private var offsetX = 0
    private var offsetY = 0
    private var showLabels = false
    private var artSysNames: Array<String>? = null

    /**
     * Parallel lists from setTrgTable, indexed by target; removeTargetByNumber removes the same
     * index from each one.
     */
    var trgNames: ArrayList<String>? = null
        private set
    private var trgNumbers: ArrayList<String>? = null
    private var trgXs: ArrayList<String>? = null
    private var trgZs: ArrayList<String>? = null
    private var trgYs: ArrayList<String>? = null
    private var trgFronts: ArrayList<Int>? = null
    private var trgDepths: ArrayList<Int>? = null
    private var trgFrontStrs: ArrayList<String>? = null
    private var trgDepthStrs: ArrayList<String>? = null
    private var trgLats: ArrayList<Float>? = null
    private var trgLngs: ArrayList<Float>? = null
    private var trgHemis: ArrayList<Int>? = null
    private var trgImages: ArrayList<Int>? = null

    /**
     * Target annotations keyed by target number; a target redrawn under the same number replaces
     * the stored entry.
     */
    var trgMarkers: MutableMap<String, PointAnnotation> = HashMap()
    private var trgSectors: MutableMap<String, PolygonAnnotation> = HashMap()

    /**
     * Parallel knp lists from setKnpData; drawKnpPoints reads only the names, latitudes and
     * longitudes.
     */
    private var knpNumbers: ArrayList<String>? = null
    private var knpXs: ArrayList<String>? = null
    private var knpYs: ArrayList<String>? = null
    var knpNames: ArrayList<String>? = null
        private set
    private var knpLats: ArrayList<Float>? = null
    private var knpLngs: ArrayList<Float>? = null
    private var knpHemis: ArrayList<Int>? = null
    /**
     * Knp annotations keyed by name, so placeNamedPoint and removePointMarker can find a marker by
     * its name.
     */
    var knpMarkers: MutableMap<String, PointAnnotation> = HashMap()

    var pathLats: ArrayList<Float>? = null
        private set
    private var pathLngs: ArrayList<Float>? = null
    private var pathLine: PolylineAnnotation? = null

    /**
     * State of the current fire point, set by setTrgData or setFpData and read by redrawFirePoint
     * and drawTrgSector.
     */
    var curFpName: String? = null
        private set
    var curLat = 0.0
        private set
    var curLng = 0.0
        private set
    var fpAngle: Int? = null
        private set
    private var fpNumberB: Int? = 0
    private var fpNumberA: Int? = 0
    private var fpNumberC = 0
    var fpArtSys = 0
        private set
    var fpSector: Int? = null
        private set
    /**
     * Parallel lists of all fire points, drawn by drawAllFirePoints when allFpNames is non-null.
     */
    var allFpNames: ArrayList<String>? = null
        private set
    private var allFpLats: ArrayList<Float>? = null
    private var allFpLngs: ArrayList<Float>? = null
    private var allFpAngles: ArrayList<Int>? = null
    private var allFpSectors: ArrayList<Int>? = null
    private var allFpArtSys: ArrayList<Int>? = null

    /**
     * Fire point annotations, shared by the current fire point and the full list;
     * clearFpAnnotations empties all three maps. Keys combine a prefix such as "OnLine" or
     * "CurrFP_D1" with the fire point name.
     */
    private var fpMarkers: MutableMap<String, PointAnnotation> = HashMap()
    private var fpLines: MutableMap<String, PolylineAnnotation> = HashMap()
    private var rangeLines: MutableMap<String, PolylineAnnotation> = HashMap()

    /**
     * Rotates the camera to the puck's bearing only while tracking is on; otherwise bearing
     * updates are dropped.
     */
    private fun applyBearing(bearing: Double) {
        if (trackLocation.get()) {
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().bearing(bearing).build())
        }
    }

    /**
     * While tracking, centres the camera on the puck and sets the gestures focal point to the
     * puck's pixel, so gesture zoom and rotation anchor on the puck instead of the screen centre.
     */
    private fun applyCenter(point: Point) {
        if (trackLocation.get()) {
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().center(point).build())
            mapView?.gestures?.focalPoint = mapView?.getMapboxMap()?.pixelForCoordinate(point)
        }
    }

    /**
     * Builds the mode-4 readout: distance and azimuth from followPoint to the map centre, then the
     * north/south and east/west components. Depending on trgFire.currentIndex it also copies the
     * offsets or the centre's coordinates into MainTrgFire fields. followPoint must be set, and
     * any exception leaves the previous text on screen.
     */
    private fun updateCurrentInfo() {
        if (currDataView != null && currDataView!!.visibility != View.INVISIBLE) {
            // Stays set for the whole update, so onMove cannot queue a second update meanwhile; it
            // is cleared after the try block even when an exception was swallowed.
            isUpdating = true
            try {
                // получаем углы между начальной целью и текущей точкой
                val coordList: ArrayList<LatLng> = ArrayList()
                val center = mapView?.getMapboxMap()?.cameraState?.center
                // followPoint is added first so the heading below is measured from the target
                // toward the map centre.
                coordList.add(LatLng(followPoint?.latitude()!!, followPoint?.longitude()!!))
                coordList.add(LatLng(center!!.latitude(), center.longitude()))
                // получаем дальность от цели до центра карты
                val dist = SphericalUtil.computeLength(coordList)
                // вычисляем азимут от цели на точку
                var azimuth = SphericalUtil.computeHeading(
                    coordList[coordList.size - 2],
                    coordList[coordList.size - 1]
                )
                // computeHeading returns -180..180; shifting negative values gives 0..360, so -90
                // becomes 270.
                if (azimuth < 0.0) {
                    azimuth += 360.0
                }
                // получаем номер сектора для текущей точки
                val sect = (sectorDivisions * azimuth * 100 / 360.0f).toInt()
                // Converts degrees to radians to split the distance: 1000 m at 90° gives northern
                // about 0 and east 1000, shown as N 0 and E 1000.
                val az = azimuth / 360 * 2 * Math.PI
                val northern = dist * Math.cos(az)
                val east = Math.sin(az) * dist
                var t =
                    "<font color='yellow'>D:</font> %d%s,   <font color='yellow'>Az:</font> %02d-%02d".format(
                        dist.toInt(),
                        owner.resources.getString(R.string.meter),
                        sect / 100,
                        sect % 100
                    )
                t += "<br>"
                // Zero or positive northern is labelled N, negative is labelled S with its
                // magnitude; east uses E and W the same way below.
                if (northern >= 0.0) t += "<font color='yellow'>%s:</font>".format(
                    owner.resources.getString(R.string.N)
                ) + "   " + northern.toInt() + owner.resources.getString(R.string.meter) + "    "
                else t += "<font color='yellow'>%s:</font>".format(
                    owner.resources.getString(R.string.S)
                ) + "   " + (-northern).toInt() + owner.resources.getString(R.string.meter) + "    "
                val eastText = StringBuilder()
                if (east >= 0.0) eastText.append(
                    "<font color='yellow'>%s:</font>".format(owner.resources.getString(R.string.E))
                )
                    .append("   ").append(east.toInt())
                    .append(owner.resources.getString(R.string.meter))
                    .append("    ")
                else eastText.append(
                    "<font color='yellow'>%s:</font>".format(owner.resources.getString(R.string.W))
                )
                    .append("   ").append((-east).toInt())
                    .append(owner.resources.getString(R.string.meter))

                t = t + eastText.toString()
                // currentIndex 3 takes the offsets. The first spinner gets 0 for north and 1 for
                // south; the second gets 1 for east and 0 for west.
                if (trgFire != null && trgFire!!.currentIndex == 3) {
                    if (northern >= 0.0) {
                        trgFire?.sp_NS?.setSelection(0)
                        trgFire?.in_otklNS?.setText("${northern.toInt()}")
                    } else {
                        trgFire?.sp_NS?.setSelection(1)
                        trgFire?.in_otklNS?.setText("${(-northern).toInt()}")
                    }
                    if (east >= 0.0) {
                        trgFire?.sp_WE?.setSelection(1)
                        trgFire?.in_otklWE?.setText("${east.toInt()}")
                    } else {
                        trgFire?.sp_WE?.setSelection(0)
                        trgFire?.in_otklWE?.setText("${(-east).toInt()}")
                    }
                }
                // currentIndex 1 takes the absolute coordinates of the map centre in the chosen
                // system.
                if (trgFire != null && trgFire!!.currentIndex == 1) {
                    var lon = center.longitude()
                    // GaussKrugerPoint gets longitude in the 0–360 range, so −30 becomes 330.
                    if (lon < 0.0) lon = 360.0 + lon
                    if (coordSystem == 1) {
                        val z = GaussKrugerPoint(center.latitude(), lon, false, offsetX, offsetY)
                        z.calculate()
                        // Only y modulo 1,000,000 is shown, with the zone printed separately, so y
                        // 7412345 prints as 412345.
                        t += "<br>" + "X:%07d Y: %02d %06d".format(z.x, z.zone, z.y % 1000000)
                        trgFire?.in_xr?.setText("%07d".format(z.x))
                        trgFire?.in_yr?.setText("%06d".format(z.y % 1000000))
                        trgFire?.in_nzr?.setText("%02d".format(z.zone))
                    }
                    if (coordSystem == 2) {
                        // UtmConverter gets the raw signed longitude, not the 0–360 value made
                        // above for GaussKrugerPoint.
                        val n = UtmConverter(center.latitude(), center.longitude())
                        if (n.compute()) {
                            // Adding 0.5 before toInt rounds a non-negative northing or easting to
                            // the nearest metre, so 412345.6 becomes 412346.
                            t += "<br>" + "N:%07d  E:%06d  %02d%s".format(
                                (n.northing + 0.5).toInt(), (n.easting + 0.5).toInt(), n.zone, n.band
                            )
                            trgFire?.in_xr?.setText("%07d".format((n.northing + 0.5).toInt()))
                            trgFire?.in_yr?.setText("%06d".format((n.easting + 0.5).toInt()))
                            trgFire?.in_nzr?.setText("%02d".format(n.zone))
                            // The converter's hemisphere value is used directly as the spinner
                            // position.
                            trgFire?.spn_hemi1?.setSelection(n.hemisphere)
                        }
                    }
                }

                // The text carries font tags, so it goes through Html.fromHtml to show the yellow
                // labels.
                currDataView!!.setText(
                    Html.fromHtml(t),
                    TextView.BufferType.SPANNABLE
                )
            } catch (ignore: Exception) {
            }
            isUpdating = false
        }
    }

    // сектор цели по фронту и глубине
    private fun drawTrgSector(point: Point, front: Int?, depth: Int?, style: Int, number: String) {
        // A zero front or depth draws nothing.
        if ((front == null || front != 0) && (depth == null || depth != 0)) {
            val center = LatLng(point.latitude(), point.longitude())
            try {
                // Half the diagonal of a front×depth rectangle: sqrt(300²+400²) = 500, so half is
                // 250.
                val half = Math.sqrt((front!! * front + depth!! * depth).toDouble()).toInt() / 2
                // Angle between the diagonal and the fire direction: atan(300/400) in degrees is
                // 36.87.
                val delta = Math.atan((front.toFloat() / depth).toDouble()) / (2 * Math.PI) * 360
                // a1 and a2 flank the fire direction by ±delta; a3 and a4 flank the opposite
                // direction, which is sectorDivisions/2 units away. Each angle is wrapped into
                // 0..360 before computeOffset.
                val a1 = fpAngle!!.toDouble() * 360 / sectorDivisions - delta
                val p1 = SphericalUtil.computeOffset(center, half.toDouble(), if (a1 < 0.0) a1 + 360.0 else a1)
                val a2 = 360 * fpAngle!!.toDouble() / sectorDivisions + delta
                val p2 = SphericalUtil.computeOffset(center, half.toDouble(), if (a2 >= 360.0) a2 - 360.0 else a2)
                val a3 = ((fpAngle!! - sectorDivisions / 2) * 360).toDouble() / sectorDivisions - delta
                val p3 = SphericalUtil.computeOffset(center, half.toDouble(), if (a3 < 0.0) a3 + 360.0 else a3)
                var a4 = ((fpAngle!! - sectorDivisions / 2) * 360).toDouble() / sectorDivisions + delta
                if (a4 > 360.0) {
                    a4 -= 360.0
                } else if (a4 < 0.0) {
                    a4 += 360.0
                }
                val p4 = SphericalUtil.computeOffset(center, half.toDouble(), a4)
                // style receives mapStyleType, so satellite maps get a white fill and other styles
                // a black one.
                val fillColor = if (style > 1) Color.WHITE else Color.BLACK
                val points = ArrayList<Point>()
                points.add(Point.fromLngLat(p1.longitude, p1.latitude))
                points.add(Point.fromLngLat(p2.longitude, p2.latitude))
                points.add(Point.fromLngLat(p3.longitude, p3.latitude))
                points.add(Point.fromLngLat(p4.longitude, p4.latitude))
                val options = PolygonAnnotationOptions().withFillColor(fillColor).withFillOpacity(0.2)
                    .withFillOutlineColor(Color.RED)
                    .withPoints(listOf(points.toList()))
                val polygon = polygonManager?.create(options)
                // Stored under the target number so placeTarget, removeTargetByNumber and
                // clearTargetMarkers can delete it.
                trgSectors[number] = polygon!!
            } catch (e: Exception) {
                Log.e("MapBox DrawTrgFG", e.toString())
            }
        }
    }

    /**
     * Enables the location puck and registers the position and bearing listeners. The puck scale
     * grows linearly from 0.6 at zoom 0 to 1.0 at zoom 20, so at zoom 10 it is 0.8.
     */
    private fun setupLocation() {
        val locationPlugin = mapView?.location
        locationPlugin?.updateSettings {
            enabled = true
            pulsingEnabled = true
            locationPuck = LocationPuck2D(
                topImage = AppCompatResources.getDrawable(
                    owner.requireContext(),
                    R.mipmap.gps_white
                ),
                shadowImage = AppCompatResources.getDrawable(
                    owner.requireContext(),
                    R.drawable.mapbox_user_icon_shadow
                ),
                scaleExpression = Expression.interpolate {
                    linear()
                    zoom()
                    stop {
                        literal(0.0)
                        literal(0.6)
                    }
                    stop {
                        literal(20.0)
                        literal(1.0)
                    }
                }.toJson()
            )
        }
        // Both listeners fire whenever the puck moves, but they move the camera only while
        // trackLocation is true.
        locationPlugin?.addOnIndicatorPositionChangedListener(positionListener)
        locationPlugin?.addOnIndicatorBearingChangedListener(bearingListener)
    }

    /**
     * Draws each target from the setTrgTable lists, using trgImages as the icon colour index. When
     * trgNames is non-empty, trgLats, trgLngs and trgNumbers must be non-null.
     */
    fun drawTargets() {
        // A target at exactly 0,0 has no position and is skipped.
        for (i in 0 until (trgNames?.size ?: 0)) {
            if (trgLats!![i] == 0.0f && trgLngs!![i] == 0.0f) continue
            val point = Point.fromLngLat(trgLngs!![i].toDouble(), trgLats!![i].toDouble())
            addTargetMarker(point, trgNames!![i], trgNumbers!![i], showLabels, trgImages?.get(i), trgFronts?.get(i), trgDepths?.get(i))
        }
    }

    /**
     * Replaces the knp marker of the given name and removes the current-place marker, then adds
     * the new marker with an empty description.
     */
    fun placeNamedPoint(name: String, lat: Float, lng: Float) {
        myMarker?.let { pointManager?.delete(it) }
        if (knpMarkers.containsKey(name)) {
            pointManager?.delete(knpMarkers[name]!!)
        }
        val point = Point.fromLngLat(lng.toDouble(), lat.toDouble())
        addKnpMarker(point, name, "")
    }

    /**
     * Replaces a target's marker and sector by number. Empty front or depth strings become 0,
     * which suppresses the sector; any other string must parse as an integer.
     */
    fun placeTarget(name: String, number: String, lat: Float, lng: Float, color: Int, frontStr: String, depthStr: String) {
        myMarker?.let { pointManager?.delete(it) }
        if (trgMarkers.containsKey(number)) {
            pointManager?.delete(trgMarkers[number]!!)
        }
        if (trgSectors.containsKey(number)) {
            polygonManager?.delete(trgSectors[number]!!)
        }
        val front = if (frontStr.isEmpty()) 0 else frontStr.toInt()
        val depth = if (depthStr.isEmpty()) 0 else depthStr.toInt()
        val point = Point.fromLngLat(lng.toDouble(), lat.toDouble())
        addTargetMarker(point, name, number, showLabels, color, front, depth)
    }

    /**
     * Draws a fire point: optional range circles, a blue direction line, optional sector edges and
     * a rotated marker, all stored under the point's name. angle must be non-null, and with sector
     * edges on, sector and name must be too.
     */
    fun drawFirePoint(p: Point, name: String?, type: Int, angle: Int?, sector: Int?, artSys: Int) {
        // Type 5 marks the current fire point from redrawFirePoint and draws at 0.95 opacity; the
        // list draws use type 4 and 0.7.
        val opacity = if (type == 5) 0.95 else 0.7
        var rangeD2: Int
        var rangeD1: Int
        // artSys 1 gives D1 0 and D2 4273, artSys 2 gives 6000 and 8200, and any other value gives
        // 3922 and 3107.
        if (artSys == 1) {
            rangeD2 = 4273
            rangeD1 = 0
        } else {
            rangeD1 = 3922
            rangeD2 = 3107
        }
        if (artSys == 2) {
            rangeD1 = 6000
            rangeD2 = 8200
        }
        // Range circles appear only when the ShowRangeAllFP preference is on; the default is off.
        val showRange = PreferenceManager.getDefaultSharedPreferences(owner.requireContext())
            .getBoolean("ShowRangeAllFP", false)
        if (showRange) {
            // A zero range gets no circle, so artSys 1 draws only the D2 circle.
            if (rangeD1 > 0) {
                val options = PolylineAnnotationOptions().withPoints(GeoCircle.circlePoints(p, rangeD1))
                    .withLineWidth(opacity * 1.5).withLineColor(colorRed).withLineOpacity(opacity)
                val line = polylineManager?.create(options)
                // Keys use the fire point name, so redrawing a point of the same name replaces the
                // stored reference.
                rangeLines["CurrFP_D1" + name] = line!!
            }
            if (rangeD2 > 0) {
                val options = PolylineAnnotationOptions().withPoints(GeoCircle.circlePoints(p, rangeD2))
                    .withLineWidth(opacity * 1.5).withLineColor(colorMagenta).withLineOpacity(opacity)
                val line = polylineManager?.create(options)
                rangeLines["CurrFP_D2" + name] = line!!
            }
        }
        val center = LatLng(p.latitude(), p.longitude())
        // The direction line is 1.4 times D1; for artSys 2 that is 8400 m.
        val length = (rangeD1 * 1.4f).toDouble()
        // Angle units become degrees: 15 of 60 gives 90°.
        val dirEnd = SphericalUtil.computeOffset(center, length, angle!!.toDouble() / sectorDivisions * 360)
        val dirOptions = PolylineAnnotationOptions()
            .withPoints(listOf(p, Point.fromLngLat(dirEnd.longitude, dirEnd.latitude))).withLineWidth(1.2)
            .withLineColor(colorBlue).withLineOpacity(opacity)
        val dirLine = polylineManager?.create(dirOptions)
        fpLines["OnLine" + name] = dirLine!!
        if (PreferenceManager.getDefaultSharedPreferences(owner.requireContext()).getBoolean("ShowSectorAllFP", false)) {
            drawSectorEdges(angle, p, sector!!, opacity, rangeD1.toDouble(), name!!)
        }
        val md = MarkerData(type, name!!, "")
        val bitmap = BitmapFactory.decodeResource(owner.requireContext().resources, R.drawable.fp_marker)
        // The same conversion sets the marker's rotation; a negative angle leaves it unrotated.
        val rotate = if (angle >= 0) 360 * (angle.toDouble() / sectorDivisions) else 0.0
        val options = PointAnnotationOptions().withPoint(p).withIconImage(bitmap)
            .withIconOpacity(opacity).withIconRotate(rotate).withIconSize(0.95).withData(md.toJson())
        val marker = pointManager?.create(options)
        fpMarkers[name] = marker!!
        // Each marker adds its own listener, but the listener reads the data stored on the clicked
        // annotation.
        pointManager?.addClickListener(MarkerClickListener(md))
    }

    /**
     * Adds a knp marker of type 3, stored by name; name and description must be non-null, and a
     * repeated name replaces the stored entry.
     */
    fun addKnpMarker(point: Point, name: String?, description: String?) {
        val md = MarkerData(3, name!!, description!!)
        val bitmap = BitmapFactory.decodeResource(owner.requireContext().resources, R.drawable.knp_marker)
        val opts = PointAnnotationOptions().withPoint(point).withIconImage(bitmap).withIconSize(0.95).withData(md.toJson())
        val annotation = pointManager?.create(opts)
        knpMarkers[name] = annotation!!
        pointManager?.addClickListener(MarkerClickListener(md))
    }

    /**
     * Stores display settings and picks the style. It must run before onViewCreated for the style
     * to apply, and before any tap because it sets hintView.
     */
    fun setMapParams(
        sectorDivisions: Int, coordSystem: Int, pointMode: Boolean, hint: TextView, showLabels: Boolean,
        showAll: Boolean, showSectors: Boolean, gridMode: Int, mapStyleType: Int
    ) {
        this.sectorDivisions = sectorDivisions
        this.coordSystem = coordSystem
        hasPointMode = pointMode
        this.gridMode = gridMode
        this.showSectors = showSectors
        hintView = hint
        this.showLabels = showLabels
        isShowAll = showAll
        this.mapStyleType = mapStyleType
        styleUri = if (mapStyleType == 2) "mapbox://styles/mapbox/satellite-streets-v11" else "mapbox://styles/mapbox/outdoors-v11"
    }

    /**
     * Adds a target marker of type 2 whose data holds the number and position, so the balloon can
     * open MainTrgFire for that target. number and name must be non-null.
     */
    fun addTargetMarker(point: Point, name: String?, number: String?, withText: Boolean, color: Int?, front: Int?, depth: Int?) {
        // Front 300 and depth 400 give the snippet "300x400".
        val sub = String.format("%dx%d", front, depth)
        val title = number + "  " + name!!
        val md = MarkerData(2, title, sub)
        md.Number = number!!
        md.lat = point.latitude()
        md.lng = point.longitude()
        // The sector is drawn only when showSectors is on and both sizes are positive; front and
        // depth must then be non-null.
        if (showSectors) {
            if (front!! > 0) {
                if (depth!! > 0) {
                    drawTrgSector(point, front, depth, mapStyleType, number)
                }
            }
        }
        val bitmap: Bitmap
        // With labels on, the icon is built from the number and colour, and color must be
        // non-null. Otherwise colours 1 to 7 pick a marker drawable and any other value, null
        // included, picks redmarker.
        if (withText) {
            bitmap = MarkerIconWithText(owner.requireContext(), number, color!!).createBitmap()
        } else {
            val resId = when (color) {
                1 -> R.drawable.marker1
                2 -> R.drawable.marker2
                3 -> R.drawable.marker3
                4 -> R.drawable.marker4
                5 -> R.drawable.marker5
                6 -> R.drawable.marker6
                7 -> R.drawable.marker7
                else -> R.drawable.redmarker
            }
            bitmap = BitmapFactory.decodeResource(owner.requireContext().resources, resId)
        }
        val opts = PointAnnotationOptions().withPoint(point).withIconImage(bitmap).withIconOpacity(0.85)
            .withIconSize(0.66).withData(md.toJson())
        val annotation = pointManager?.create(opts)
        trgMarkers[number] = annotation!!
        pointManager?.addClickListener(MarkerClickListener(md))
    }

    /**
     * Replaces the current fire point and the full fire point lists. A null lat or lng keeps the
     * previous value, but every other argument overwrites its field, nulls included.
     */
    fun setTrgData(
        name: String?, lat: Double?, lng: Double?, angle: Int?, sector: Int, artSys: Int, numA: Int?, numB: Int?,
        numC: Int, names: ArrayList<String>?, lats: ArrayList<Float>?, lngs: ArrayList<Float>?,
        angles: ArrayList<Int>?, sectors: ArrayList<Int>?, artSystems: ArrayList<Int>?
    ) {
        curFpName = name
        if (lat != null) {
            curLat = lat
        }
        if (lng != null) {
            curLng = lng
        }
        fpAngle = angle
        fpSector = sector
        fpNumberB = numB
        fpNumberA = numA
        fpNumberC = numC
        allFpNames = names
        allFpLats = lats
        allFpLngs = lngs
        allFpAngles = angles
        allFpSectors = sectors
        allFpArtSys = artSystems
        fpArtSys = artSys
    }

    /**
     * Both lists must have the same length when drawPath runs, since it indexes lngs by the
     * positions of lats.
     */
    fun setPathCoords(lats: ArrayList<Float>?, lngs: ArrayList<Float>?) {
        pathLats = lats
        pathLngs = lngs
    }

    fun setKnpData(
        names: ArrayList<String>?, numbers: ArrayList<String>?, xs: ArrayList<String>?, ys: ArrayList<String>?,
        hemis: ArrayList<Int>?, lats: ArrayList<Float>?, lngs: ArrayList<Float>?
    ) {
        knpNames = names
        knpNumbers = numbers
        knpXs = xs
        knpYs = ys
        knpHemis = hemis
        knpLats = lats
        knpLngs = lngs
    }

    /**
     * The offsets take effect in later conversions only; points already drawn are not recomputed.
     */
    fun setOffsets(x: Int, y: Int) {
        offsetX = x
        offsetY = y
    }

    /**
     * The lists are stored by reference, so removeTargetByNumber also shrinks the caller's lists.
     */
    fun setTrgTable(
        names: ArrayList<String>, numbers: ArrayList<String>, xs: ArrayList<String>, zs: ArrayList<String>,
        ys: ArrayList<String>, fronts: ArrayList<Int>?, depths: ArrayList<Int>?, frontStrs: ArrayList<String>?,
        depthStrs: ArrayList<String>?, latFloats: ArrayList<Float>, lngFloats: ArrayList<Float>,
        hemis: ArrayList<Int>, images: ArrayList<Int>
    ) {
        // All lists are parallel and indexed by target. When only the string forms of the fronts
        // and depths are given, integer lists are derived from them. Empty or null strings give
        // 0; any other string must parse as an integer.
        trgNames = names
        trgNumbers = numbers
        trgXs = xs
        trgZs = zs
        trgYs = ys
        trgHemis = hemis
        trgFronts = fronts
        trgDepths = depths
        trgFrontStrs = frontStrs
        trgDepthStrs = depthStrs
        trgLats = latFloats
        trgLngs = lngFloats
        trgImages = images
        if (frontStrs != null && fronts == null) {
            trgFronts = ArrayList()
            for (i in 0..trgFrontStrs?.size!! - 1) {
                if (!trgFrontStrs?.get(i).isNullOrEmpty()) {
                    trgFronts?.add(trgFrontStrs?.get(i)!!.toInt())
                } else {
                    trgFronts?.add(0)
                }
            }
        }
        // The fields were already set from the parameters above, so this check behaves like the
        // front check.
        if (trgDepthStrs != null && trgDepths == null) {
            trgDepths = ArrayList()
            for (i in 0..trgDepthStrs?.size!! - 1) {
                if (!trgDepthStrs?.get(i).isNullOrEmpty()) {
                    trgDepths?.add(trgDepthStrs?.get(i)!!.toInt())
                } else {
                    trgDepths?.add(0)
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the map's layout space while hiding it.
     */
    fun setMapVisible(visible: Boolean) {
        mapView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Redraws the ruler through all points and writes the total length and the azimuth of the last
     * segment to hint. With fewer than two points it only removes the old line and leaves the hint
     * unchanged.
     */
    fun drawRuler(hint: TextView, pnts: ArrayList<Point>) {
        rulerLine?.let { polylineManager?.delete(it) }
        if (pnts.size > 1) {
            var dist = 0.0
            lateinit var pointPrev: LatLng
            lateinit var pointCurr: LatLng
            // Sums great-circle segment lengths; after the loop, pointPrev and pointCurr hold the
            // last segment.
            for (i in 1..pnts.size - 1) {
                pointPrev = LatLng(pnts[i - 1].latitude(), pnts[i - 1].longitude())
                pointCurr = LatLng(pnts[i].latitude(), pnts[i].longitude())
                dist += SphericalUtil.computeDistanceBetween(pointPrev, pointCurr)
            }
            val heading = SphericalUtil.computeHeading(pointPrev, pointCurr)
            val az = if (heading < 0.0) heading + 360.0 else heading
            // With 60 divisions and a 45° last segment, 60*100*45/360 = 750, shown as 07-50.
            val sect = (sectorDivisions * 100.0 * (az / 360.0)).toInt()
            hint.text = String.format("%.3fkm, Az: %02d-%02d", dist.toFloat() / 1000, sect / 100, sect % 100)
            val options = PolylineAnnotationOptions().withPoints(pnts.toList())
                .withLineWidth(2.25).withLineColor(colorDarkGray).withLineOpacity(0.7).withLineJoin(LineJoin.ROUND)
            rulerLine = polylineManager?.create(options)
        }
    }

    // километровая сетка вокруг точки
    fun drawGrid(halfSize: Int, p: Point, system: Int, stepKm: Int, colorMode: Int) {
        // Only steps of 1 or 2 km are drawn; 0 draws nothing.
        if (stepKm != 0 && stepKm <= 2) {
            val step = stepKm * 1000
            // halfSize 5000 with a 1 km step gives count 10, so 11 lines each way covering 10 km;
            // with 2 km, count is 5.
            val count = halfSize * 2 / step
            // Lines are white only when colorMode is 2, otherwise dark gray.
            val lineColor = if (colorMode != 1 && colorMode == 2) Color.WHITE else colorDarkGray
            var lines = arrayOf<Array<Point>>()
            try {
                if (system == 2) {
                    val utm = UtmConverter(p.latitude(), p.longitude())
                    if (utm.compute()) {
                        // Rounds to the nearest whole kilometre: northing 6123456 gives
                        // (6123456+500)/1000 = 6123.
                        var northKm = (utm.northing.toInt() + 500) / 1000
                        var eastKm = (utm.easting.toInt() + 500) / 1000
                        // A 2 km grid needs even kilometre values, so 6123 becomes 6122.
                        if (stepKm == 2) {
                            if (northKm % 2 == 1) {
                                northKm--
                            }
                            if (eastKm % 2 == 1) {
                                eastKm--
                            }
                        }
                        val baseN = northKm * 1000 - halfSize
                        // count/2 is integer division: with a 2 km step, count 5 gives 2, so the
                        // east base is 4000 m west of the rounded point and the span is 10000 m.
                        val baseE = eastKm * 1000 - count / 2 * step
                        for (i in 0 until count + 1) {
                            val offset = i * step
                            val e = (baseE + offset).toDouble()
                            // Each call gets a northing, an easting, the zone and the hemisphere;
                            // element 1 of its result is used as longitude and element 0 as
                            // latitude.
                            val from = NDK_Gate.c(baseN.toDouble(), e, utm.zone, utm.hemisphere)
                            val span = count * step
                            val to = NDK_Gate.c((baseN + span).toDouble(), e, utm.zone, utm.hemisphere)
                            val n = (offset + baseN).toDouble()
                            val from2 = NDK_Gate.c(n, baseE.toDouble(), utm.zone, utm.hemisphere)
                            val to2 = NDK_Gate.c(n, (span + baseE).toDouble(), utm.zone, utm.hemisphere)
                            // Elements 0 and 1 are the ends of a line at fixed easting; elements 2
                            // and 3 are the ends of a line at fixed northing.
                            val cell = arrayOf(
                                Point.fromLngLat(from[1].toDouble(), from[0].toDouble()),
                                Point.fromLngLat(to[1].toDouble(), to[0].toDouble()),
                                Point.fromLngLat(from2[1].toDouble(), from2[0].toDouble()),
                                Point.fromLngLat(to2[1].toDouble(), to2[0].toDouble())
                            )
                            lines = lines.plusElement(cell)
                        }
                    }
                } else {
                    val longitude = p.longitude()
                    val lon = if (longitude < 0.0) longitude + 360 else longitude
                    val conv = GaussKrugerPoint(p.latitude(), lon, false, offsetX, offsetY)
                    conv.calculate()
                    // Rounds x to whole kilometres the same way: 6123456 gives 6123.
                    var xKm = (conv.x + 500) / 1000
                    // The millions part of y is dropped before rounding. The zone is passed back
                    // separately into KrdCalculator.
                    var yKm = (conv.y % 1000000 + 500) / 1000
                    // As in the UTM branch, a 2 km grid lowers odd kilometre values to even ones.
                    if (stepKm == 2) {
                        if (xKm % 2 == 1) {
                            xKm--
                        }
                        if (yKm % 2 == 1) {
                            yKm--
                        }
                    }
                    val baseX = xKm * 1000 - halfSize
                    val baseY = yKm * 1000 - count / 2 * step
                    // Corners g1 and g2 vary the first coordinate at fixed y; g3 and g4 vary y at
                    // fixed x, which gives the same cell layout as the UTM branch.
                    for (i in 0 until count + 1) {
                        val offset = i * step
                        val y = baseY + offset
                        // Each grid corner goes through KrdCalculator and then GeoConverter before it
                        // is placed on the map as lng/lat.
                        val g1 = KrdCalculator(baseX, conv.zone, y, false, offsetX, offsetY)
                        g1.calculate()
                        val w1 = GeoConverter(g1.lat, g1.lng)
                        w1.convert()
                        val span = count * step
                        val g2 = KrdCalculator(baseX + span, conv.zone, y, false, offsetX, offsetY)
                        g2.calculate()
                        val w2 = GeoConverter(g2.lat, g2.lng)
                        w2.convert()
                        val x = baseX + offset
                        val g3 = KrdCalculator(x, conv.zone, baseY, false, offsetX, offsetY)
                        g3.calculate()
                        val w3 = GeoConverter(g3.lat, g3.lng)
                        w3.convert()
                        val g4 = KrdCalculator(x, conv.zone, baseY + span, false, offsetX, offsetY)
                        g4.calculate()
                        val w4 = GeoConverter(g4.lat, g4.lng)
                        w4.convert()
                        val cell = arrayOf(
                            Point.fromLngLat(w1.lng, w1.lat),
                            Point.fromLngLat(w2.lng, w2.lat),
                            Point.fromLngLat(w3.lng, w3.lat),
                            Point.fromLngLat(w4.lng, w4.lat)
                        )
                        lines = lines.plusElement(cell)
                    }
                }
                val opacity: Double
                val width: Double
                // Satellite styles get thinner, fainter lines.
                if (mapStyleType >= 2) {
                    opacity = 0.6
                    width = 0.4
                } else {
                    opacity = 0.75
                    width = 0.5
                }
                for (i in 0 until count + 1) {
                    val northSouthPoints = ArrayList<Point>()
                    northSouthPoints.add(lines[i][0])
                    northSouthPoints.add(lines[i][1])
                    val northSouthOptions = PolylineAnnotationOptions().withPoints(northSouthPoints.toList())
                        .withLineWidth(width).withLineColor(lineColor).withLineOpacity(opacity)
                    polylineManager?.create(northSouthOptions)
                    val eastWestPoints = ArrayList<Point>()
                    eastWestPoints.add(lines[i][2])
                    eastWestPoints.add(lines[i][3])
                    val eastWestOptions = PolylineAnnotationOptions().withPoints(eastWestPoints.toList())
                        .withLineWidth(width).withLineColor(lineColor).withLineOpacity(opacity)
                    polylineManager?.create(eastWestOptions)
                }
            } catch (e: Exception) {
                Log.e("MapBox DrawGrid", e.toString())
            }
        }
    }

    /**
     * Draws the two yellow edges of a fire sector, each 1.1 times range long. sector is taken
     * directly as degrees on either side of the fire direction: angle 15 of 60 with sector 30
     * gives edges at 120° and 60°.
     */
    fun drawSectorEdges(angle: Int, p: Point, sector: Int, opacity: Double, range: Double, fpLabel: String) {
        val center = LatLng(p.latitude(), p.longitude())
        val angleDeg = angle.toDouble() / sectorDivisions * 360
        val sectorDeg = sector.toDouble()
        var left = angleDeg + sectorDeg
        if (left >= 360.0) {
            left -= 360.0
        }
        val length = 1.1f * range
        val leftEnd = SphericalUtil.computeOffset(center, length, if (left < 0.0) left + 360.0 else left)
        val width = 1.1 * opacity
        val leftOptions = PolylineAnnotationOptions()
            .withPoints(listOf(p, Point.fromLngLat(leftEnd.longitude, leftEnd.latitude)))
            .withLineWidth(width).withLineColor(colorYellow).withLineOpacity(opacity)
        val leftLine = polylineManager?.create(leftOptions)
        fpLines["SectorLeftLine" + fpLabel] = leftLine!!
        // A result below 0 is wrapped in the computeOffset call below, so -30 becomes 330.
        var right = 360 * (angle.toDouble() / sectorDivisions) - sectorDeg
        if (right >= 360.0) {
            right -= 360.0
        }
        val rightEnd = SphericalUtil.computeOffset(center, length, if (right < 0.0) right + 360.0 else right)
        val rightOptions = PolylineAnnotationOptions()
            .withPoints(listOf(p, Point.fromLngLat(rightEnd.longitude, rightEnd.latitude))).withLineWidth(width)
            .withLineColor(colorYellow).withLineOpacity(opacity)
        val rightLine = polylineManager?.create(rightOptions)
        fpLines["SectorRightLine" + fpLabel] = rightLine!!
    }

    /**
     * Handles a map tap. In ruler mode it adds a vertex; otherwise it converts p into the chosen
     * system, writes the text to hintView and both edit-field sets, and replaces the current-place
     * marker with one carrying the title and snippet. It returns at once while busy is set.
     */
    fun showPlace(p: Point) {
        if (busy.get()) {
            return
        }
        // Blocks further taps until the delayed release at the end of this method.
        busy.lazySet(true)
        balloonFrame?.visibility = View.INVISIBLE
        targetPoint = null
        var system = requireContext().resources.getString(R.string.SK42_short)
        if (coordSystem == 2) {
            system = requireContext().resources.getString(R.string.UTM)
        }
        val longitude = p.longitude()
        // GaussKrugerPoint takes longitude in 0–360, so -30 becomes 330.
        val lon = if (longitude < 0.0) longitude + 360 else longitude
        hintView.text = ""
        var snippet = ""
        val title: String
        // The tag is a Boolean only after setupViews has set it, so taps must come after
        // setupViews.
        if (rulerButton?.tag as Boolean) {
            rulerPoints.add(p)
            drawRuler(hintView, rulerPoints)
            title = ""
        } else {
            if (coordSystem != 2) {
                // The flag passed is true for any coordSystem other than 1, matching the SK42
                // label chosen above.
                val conv = GaussKrugerPoint(p.latitude(), lon, coordSystem != 1, offsetX, offsetY)
                conv.calculate()
                hintView.text = String.format(
                    "%s  X:%07d Y:%02d %06d", system, conv.x, conv.zone, conv.y % 1000000
                ) + System.getProperty("line.separator") + String.format(
                    "%s:%06f   %s:%06f",
                    requireContext().resources.getString(R.string.Lat), conv.lat,
                    requireContext().resources.getString(R.string.Lng), conv.lng
                )
                xEdit?.setText(String.format("%07d", conv.x))
                nzEdit?.setText(String.format("%02d", conv.zone))
                yEdit?.setText(String.format("%06d", conv.y % 1000000))
                fpXEdit?.setText(String.format("%07d", conv.x))
                fpNzEdit?.setText(String.format("%02d", conv.zone))
                fpYEdit?.setText(String.format("%06d", conv.y % 1000000))
                title = String.format("%s  X:%07d Y: %02d %06d", system, conv.x, conv.zone, conv.y % 1000000)
                snippet = String.format(
                    "%s:%06f   %s:%06f",
                    requireContext().resources.getString(R.string.Lat), conv.lat,
                    requireContext().resources.getString(R.string.Lng), conv.lng
                )
            } else {
                val utm = UtmConverter(p.latitude(), p.longitude())
                // If the UTM conversion fails, the title stays empty and the edit fields keep
                // their previous text.
                if (utm.compute()) {
                    hintView.text = String.format(
                        "UTM  N:%07.0f  E:%06.0f  %02d%s", utm.northing + 0.5, utm.easting + 0.5, utm.zone, utm.band
                    ) + System.getProperty("line.separator") + String.format(
                        "%s:%06f   %s:%06f",
                        requireContext().resources.getString(R.string.Lat), p.latitude(),
                        requireContext().resources.getString(R.string.Lng), p.longitude()
                    )
                    xEdit?.setText(String.format("%07.0f", utm.northing + 0.5))
                    nzEdit?.setText(String.format("%02d", utm.zone))
                    yEdit?.setText(String.format("%06.0f", utm.easting + 0.5))
                    hemiSpinner?.setSelection(utm.hemisphere)
                    fpXEdit?.setText(String.format("%07.0f", utm.northing + 0.5))
                    fpNzEdit?.setText(String.format("%02d", utm.zone))
                    fpYEdit?.setText(String.format("%06.0f", utm.easting + 0.5))
                    title = String.format(
                        "UTM  N:%07.0f  E:%06.0f  %02d%s", utm.northing + 0.5, utm.easting + 0.5, utm.zone, utm.band
                    )
                    snippet = String.format(
                        "%s:%06f   %s:%06f",
                        requireContext().resources.getString(R.string.Lat), p.latitude(),
                        requireContext().resources.getString(R.string.Lng), p.longitude()
                    )
                } else {
                    title = ""
                }
            }
        }
        // Red text marks the edit fields as filled from the map.
        xEdit?.setTextColor(Color.RED)
        nzEdit?.setTextColor(Color.RED)
        yEdit?.setTextColor(Color.RED)
        fpXEdit?.setTextColor(Color.RED)
        fpNzEdit?.setTextColor(Color.RED)
        fpYEdit?.setTextColor(Color.RED)
        // The marker icon is scaled up by a third; a failed decode leaves bmp null.
        var bmp = BitmapFactory.decodeResource(requireContext().resources, R.drawable.curr_place)
        if (bmp != null) {
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * 1.33).toInt(), (bmp.height * 1.33).toInt(), true)
        }
        myMarker?.let { pointManager?.delete(it) }
        // Type 1 marks the current-place marker, which the balloon click turns into an unplanned
        // target.
        val md = MarkerData(1, title, snippet)
        md.lat = p.latitude()
        md.lng = p.longitude()
        val options = PointAnnotationOptions().withGeometry(p).withIconImage(bmp).withIconOpacity(0.75)
            .withIconSize(0.85).withData(md.toJson())
        pendingOptions = options
        myMarker = pointManager?.create(options)
        pointManager?.addClickListener(MarkerClickListener(md))
        // Releases busy after 200 ms on the map view's handler.
        mapView?.postDelayed({ busy.lazySet(false) }, clickDelay)
    }

    /**
     * Moves the camera at zoom 16 after a 75 ms delay, posted to the map view.
     */
    fun scheduleCameraMove(lat: Double, lng: Double) {
        mapView?.postDelayed({ moveCamera(Point.fromLngLat(lng, lat), 16.0) }, 75L)
    }

    /**
     * Dispatches button clicks by view id: style switch, GPS tracking, ruler, KeepLine, ruler
     * point delete and balloon tap.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Cycles through the styles satellite, outdoors, streets and back to satellite; any
            // other styleUri makes the button do nothing.
            R.id.proxy_btChange10 -> {
                // выбираем тип карты
                if (styleUri == "mapbox://styles/mapbox/satellite-streets-v11") {
                    styleUri = "mapbox://styles/mapbox/outdoors-v11"
                    mapView?.getMapboxMap()?.loadStyleUri(styleUri)
                } else if (styleUri == "mapbox://styles/mapbox/outdoors-v11") {
                    styleUri = "mapbox://styles/mapbox/streets-v11"
                    mapView?.getMapboxMap()?.loadStyleUri(styleUri)
                } else if (styleUri == "mapbox://styles/mapbox/streets-v11") {
                    styleUri = "mapbox://styles/mapbox/satellite-streets-v11"
                    mapView?.getMapboxMap()?.loadStyle(style(styleUri) { })
                }
            }
            // Toggles camera tracking and swaps the GPS icon between white for on and gray for
            // off, scaled to 60% of iconSize.
            R.id.proxy_btGps -> {
                if (trackLocation.get()) {
                    val icon = BitmapFactory.decodeResource(
                        owner.requireContext().resources,
                        R.mipmap.gps_gray
                    )
                    val scaledIcon = Bitmap.createScaledBitmap(
                        icon,
                        (iconSize * 0.6).toInt(), (iconSize * 0.6).toInt(), true
                    )
                    gpsButton?.setImageBitmap(scaledIcon)
                    trackLocation.set(false)
                } else {
                    val icon = BitmapFactory.decodeResource(
                        owner.requireContext().resources,
                        R.mipmap.gps_white
                    )
                    val scaledIcon = Bitmap.createScaledBitmap(
                        icon,
                        (iconSize * 0.6).toInt(), (iconSize * 0.6).toInt(), true
                    )
                    gpsButton?.setImageBitmap(scaledIcon)
                    trackLocation.set(true)
                }
            }
            // The ruler button's tag holds its on state. Turning it on clears old points and line,
            // hides the scale bar and compass, and shows the ruler panel; turning it off restores
            // them.
            R.id.proxy_btRules -> {
                if (v!!.tag as Boolean) {
                    rulerButton?.tag = false
                    var bitmap = BitmapFactory.decodeResource(
                        owner.requireContext().resources,
                        R.mipmap.ruler_gray
                    )
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap, (iconSize * 0.66).toInt(), (iconSize * 0.66).toInt(), true
                    )
                    rulerButton?.setImageBitmap(bitmap)
                    rulerButton?.imageAlpha = 150
                    mapView?.scalebar?.enabled = true
                    mapView?.compass?.enabled = true

                    messLayout?.visibility = View.GONE

                    // With KeepLine checked, the measured line stays on the map after the ruler is
                    // switched off.
                    if (keepLineBox?.isChecked!!) return
                    rulerLine?.let { polylineManager?.delete(it) }
                } else {
                    rulerButton?.tag = true
                    var bitmap = BitmapFactory.decodeResource(
                        owner.requireContext().resources,
                        R.mipmap.ruler_white
                    )
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap, (iconSize * 0.66).toInt(), (iconSize * 0.66).toInt(), true
                    )
                    rulerButton?.setImageBitmap(bitmap)
                    rulerButton?.imageAlpha = 200
                    mapView?.scalebar?.enabled = false
                    mapView?.compass?.enabled = false

                    messLayout?.visibility = View.VISIBLE
                    rulerPoints.clear()
                    rulerLine?.let { polylineManager?.delete(it) }
                }
            }
            // In mode 4, checking the box starts live offset tracking from the first target.
            // Unchecking hides the readout, shows the ruler again and clears followPoint.
            R.id.proxy_KeepLine -> {
                if (mode == 4) {
                    if (keepLineBox?.isChecked!!) {
                        if (trgLats != null && trgLngs != null) {
                            // A first target at 0,0 has no position, so the box is unchecked again
                            // and nothing starts.
                            if (trgLats?.get(0) == 0.0f && trgLngs?.get(0) == 0.0f) {
                                keepLineBox!!.isChecked = false
                                return
                            }
                            currDataView?.visibility = View.VISIBLE
                            trgLocView?.visibility = View.VISIBLE
                            rulerButton?.visibility = View.INVISIBLE

                            currDataView!!.text = owner.resources.getString(R.string.OtklRazr)
                            // перемещаем камеру для контроля отклонений
                            followPoint = Point.fromLngLat(trgLngs?.get(0)!!.toDouble(), trgLats?.get(0)!!.toDouble())
                            // Zoom 16 puts the target in the centre; dragging then reports the
                            // offsets of the new centre from it.
                            moveCamera(followPoint, 16.0)
                            return
                        }
                        keepLineBox!!.isChecked = false
                        return
                    }
                    currDataView?.visibility = View.INVISIBLE
                    trgLocView?.visibility = View.INVISIBLE
                    rulerButton?.visibility = View.VISIBLE
                    followPoint = null
                } else {
                    v!!.tag as Boolean
                }
            }
            // Removes the last ruler vertex and redraws; with one vertex left, the line is just
            // removed.
            R.id.proxy_MessDelete -> {
                if (rulerPoints.size > 0) rulerPoints.removeAt(rulerPoints.size - 1)
                drawRuler(hintView, rulerPoints)
            }
            // The balloon's tag holds the MarkerData decoded at marker click.
            R.id.cntMapBox_Ballon -> {
                val titleData = v!!.tag as MarkerData
                Log.e(
                    "Marker Win Clicked",
                    "type:" + titleData.type + " Title:" + titleData.title + " Txt:" + titleData.snippet
                )
                val intent: Intent
                // Outside mode 4, a target balloon opens MainTrgFire for its number. A
                // current-place balloon opens it with the coordinates as an unplanned target, and
                // any other type, or a target in mode 4, just closes the balloon.
                if (titleData.type == 2 && mode != 4) {
                    intent = Intent(owner.requireContext(), MainTrgFire::class.java)
                    intent.putExtra("TRG", titleData.Number)
                } else {
                    if (titleData.type != 1) {
                        balloonFrame?.visibility = View.INVISIBLE
                        targetPoint = null
                        return
                    }
                    intent = Intent(owner.requireContext(), MainTrgFire::class.java)
                    intent.putExtra("NOT_PLAN_TRG", true)
                    // For UTM the rounded northing and easting go as X and Y with the zone and
                    // hemisphere; a failed conversion sends no coordinates.
                    if (coordSystem == 2) {
                        val n = UtmConverter(titleData.lat, titleData.lng)
                        if (n.compute()) {
                            intent.putExtra("X", String.format("%d", (n.northing + 0.5).toInt()))
                            intent.putExtra("Y", String.format("%d", (n.easting + 0.5).toInt()))
                            intent.putExtra("NZ", String.format("%d", n.zone))
                            intent.putExtra("HS", n.hemisphere)
                        }
                    } else {
                        val lat = titleData.lat
                        val lng = titleData.lng
                        val lon = if (lng < 0.0) 360 + lng else lng
                        val z = GaussKrugerPoint(lat, lon, coordSystem != 1, offsetX, offsetY)
                        z.calculate()
                        intent.putExtra("X", String.format("%d", z.x))
                        // Y is sent without its millions part, and the zone goes separately as NZ.
                        intent.putExtra("Y", String.format("%d", z.y % 1000000))
                        intent.putExtra("NZ", String.format("%d", z.zone))
                    }
                }
                owner.requireContext().startActivity(intent)
            }
        }
    }

    /**
     * Inflates the layout; onViewCreated later reads every view from this rootView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.content_mapbox_v10, container, false)
        return rootView
    }

    /**
     * Removes the same listener instances added in setupLocation before destroying the map view.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.location?.removeOnIndicatorBearingChangedListener(bearingListener)
        mapView?.location?.removeOnIndicatorPositionChangedListener(positionListener)
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Posts showPlace to the main thread and returns false, so the map does not treat the tap as
     * consumed.
     */
    override fun onMapClick(point: Point): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { showPlace(point) }
        }
        return false
    }

    /**
     * A long click does the same as a short one.
     */
    override fun onMapLongClick(point: Point): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { showPlace(point) }
        }
        return false
    }

    /**
     * In mode 4 with followPoint set, each move queues one readout update unless one is still
     * running. Otherwise it moves the open balloon with its marker, hiding it when the marker's
     * pixel is negative. It returns false so the map keeps panning.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        if (mode == 4 && followPoint != null) {
            if (isUpdating) {
                return false
            }
            Handler(Looper.getMainLooper()).post { updateCurrentInfo() }
        } else {
            val target = targetPoint
            if (target != null) {
                val targetPixel = mapView?.getMapboxMap()?.pixelForCoordinate(target)!!
                if (targetPixel.x < 0.0 || targetPixel.y < 0.0) {
                    balloonFrame?.visibility = View.INVISIBLE
                    return false
                }
                balloonFrame?.visibility = View.VISIBLE
                // расстояние от начальной экранной координаты до текущей
                val deltaX = Math.pow(Math.abs(Math.abs(screenCoord?.x!!) - Math.abs(targetPixel.x)), 2.0)
                moveDistance = Math.sqrt(
                    deltaX + Math.pow(Math.abs(Math.abs(screenCoord?.y!!) - Math.abs(targetPixel.y)), 2.0)
                ).toInt()
                // Moves under 7 pixels keep the balloon where it is and leave screenCoord
                // unchanged, so small drifts add up until they pass the limit.
                if (moveDistance < 7) {
                    return false
                }
                screenCoord = mapView?.getMapboxMap()?.pixelForCoordinate(targetPoint!!)
                constraintSet?.connect(
                    balloonLayout?.id!!,
                    ConstraintSet.TOP,
                    balloonFrame?.id!!,
                    ConstraintSet.TOP,
                    targetPixel.y.toInt()
                )
                constraintSet?.connect(
                    balloonLayout?.id!!,
                    ConstraintSet.LEFT,
                    balloonFrame?.id!!,
                    ConstraintSet.LEFT,
                    targetPixel.x.toInt()
                )
                constraintSet?.applyTo(balloonFrame)
            }
        }
        return false
    }

    /**
     * Resets the drift counter, sets the detector's move threshold to 15, and records the marker's
     * starting pixel when a balloon is open.
     */
    override fun onMoveBegin(detector: MoveGestureDetector) {
        moveDistance = 0
        detector.moveThreshold = 15f
        if (targetPoint != null) {
            // начальная экранная координата цели при перемещении
            screenCoord = mapView?.getMapboxMap()?.pixelForCoordinate(targetPoint!!)
            Log.e("onMoveBegin", "start X:" + screenCoord?.x + " Y:" + screenCoord?.y)
        }
    }

    /**
     * Ending a drag releases busy at once, then snaps the balloon to the marker's final pixel with
     * a 10 ms transition.
     */
    override fun onMoveEnd(detector: MoveGestureDetector) {
        busy.set(false)
        val target = targetPoint
        if (target != null) {
            Log.e(
                "onMoveEnd",
                "end x:" + mapView?.getMapboxMap()?.pixelForCoordinate(target)?.x +
                        " y:" + mapView?.getMapboxMap()?.pixelForCoordinate(target)?.y
            )
            val targetPixel = mapView?.getMapboxMap()?.pixelForCoordinate(targetPoint!!)!!
            constraintSet?.connect(
                balloonLayout?.id!!, ConstraintSet.TOP, balloonFrame?.id!!, ConstraintSet.TOP, targetPixel.y.toInt()
            )
            constraintSet?.connect(
                balloonLayout?.id!!, ConstraintSet.LEFT, balloonFrame?.id!!, ConstraintSet.LEFT, targetPixel.x.toInt()
            )
            val changeBounds = ChangeBounds()
            changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
            changeBounds.duration = 10L
            TransitionManager.beginDelayedTransition(balloonFrame, changeBounds)
            constraintSet?.applyTo(balloonFrame)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * Wires the map in a fixed order: owner first, since later calls read context through it, then
     * the views and the annotation managers, which must exist before showData draws. setupViews is
     * posted so it runs after the current layout pass.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        owner = this
        artSysNames = owner.requireContext().resources?.getStringArray(R.array.ArtSys)
        mapView = rootView.findViewById(R.id.proxy_mapView10)
        balloonLayout = rootView.findViewById(R.id.cntMapBox_Ballon)
        labelView = rootView.findViewById(R.id.cntMapBox_Label)
        bodyView = rootView.findViewById(R.id.cntMapBox_txt)

        constraintSet = ConstraintSet()
        balloonFrame = rootView.findViewById(R.id.proxy_CntBallon)
        balloonFrame?.visibility = View.INVISIBLE

        currDataView = rootView.findViewById(R.id.proxy_CurrData)
        currDataView?.visibility = View.INVISIBLE

        trgLocView = rootView.findViewById(R.id.proxy_TrgLoc)
        trgLocView?.visibility = View.INVISIBLE

        mapboxMap = mapView?.getMapboxMap()

        annotationPlugin = mapView?.annotations

        // Allowing overlap and ignoring placement keeps every marker and label visible even when
        // they collide.
        pointManager = annotationPlugin?.createPointAnnotationManager(mapView!!)
        pointManager?.iconAllowOverlap = true
        pointManager?.iconIgnorePlacement = true
        pointManager?.textAllowOverlap = true
        pointManager?.textIgnorePlacement = true

        polylineManager = annotationPlugin?.createPolylineAnnotationManager(mapView!!)
        polygonManager = annotationPlugin?.createPolygonAnnotationManager(mapView!!)

        // Registers this fragment for map clicks and long clicks, which lead to showPlace.
        mapboxMap?.addOnMapClickListener(this)
        mapboxMap?.addOnMapLongClickListener(this)
        // Настраивает локализацию названий карты на языке устройства.
        val locale = owner.requireContext().resources?.configuration?.locale

        mapView?.attribution?.enabled = false
        mapView?.logo?.enabled = false

        // настройка линейки внизу карты
        mapView?.scalebar?.primaryColor = owner.requireContext().resources.getColor(R.color.colorPrimary)
        mapView?.scalebar?.position = 0
        mapView?.scalebar?.showTextBorder = true
        mapView?.scalebar?.textColor = owner.requireContext().resources.getColor(R.color.colorPrimary)
        mapView?.scalebar?.textSize = 32F
        // настройка компаса
        mapView?.compass?.position = 5
        mapView?.compass?.fadeWhenFacingNorth = true
        mapView?.compass?.opacity = 0.6F
        mapView?.compass?.visibility = true

        // Labels are localized to the device locale once the style has loaded; a null locale
        // leaves them as they are.
        mapView?.getMapboxMap()?.loadStyleUri(styleUri) { style -> if (locale != null) style.localizeLabels(locale, null) }

        gesturesPlugin = mapView?.gestures
        gesturesPlugin?.addOnMoveListener(this)
        // The camera first opens on defaultCenter at zoom 4.
        moveCamera(defaultCenter, defaultZoom)
        setupLocation()
        showData()
        mapView?.post { setupViews() }
    }

    /**
     * Removes every fire point annotation, including those drawn by drawAllFirePoints, since they
     * share the same maps. It then redraws only the current fire point, if a name is set, as type
     * 5.
     */
    fun redrawFirePoint() {
        clearFpAnnotations()
        if (curFpName != null) {
            val point = Point.fromLngLat(curLng, curLat)
            drawFirePoint(point, curFpName, 5, fpAngle, fpSector, fpArtSys)
        }
    }

    /**
     * These fields get the first coordinate set from showPlace, including the hemisphere spinner
     * in UTM.
     */
    fun setEditFields(x: EditText, nz: EditText, y: EditText, hemi: Spinner) {
        xEdit = x
        yEdit = y
        nzEdit = nz
        hemiSpinner = hemi
    }

    // Функция проверяет доступность интернет-подключения
    fun isNetworkAvailable(): Boolean {
        return try {
            val cma = owner.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val ani = cma.activeNetworkInfo
            ani != null && ani.isAvailable && ani.isConnected
        } catch (e: Exception) {
            false
        }
    }

    fun setSecondEditFields(x: EditText, nz: EditText, y: EditText) {
        fpXEdit = x
        fpYEdit = y
        fpNzEdit = nz
    }

    /**
     * Like setTrgData for one point, but lat and lng are required and overwrite the stored values.
     */
    fun setFpData(name: String, angle: Int?, sector: Int, numA: Int?, numB: Int?, lat: Double, lng: Double, artSys: Int) {
        curFpName = name
        fpAngle = angle
        fpSector = sector
        fpNumberB = numB
        fpNumberA = numA
        fpArtSys = artSys
        curLat = lat
        curLng = lng
    }

    /**
     * Switches to mode 4 and links the MainTrgFire that receives the readout. Because setupViews,
     * posted from onViewCreated, hides the ruler panel and shows the ruler button, this must run
     * after that post to keep its layout.
     */
    fun enterTargetMode(fire: MainTrgFire) {
        rulerButton = rootView.findViewById(R.id.proxy_btRules)
        rulerButton?.visibility = View.INVISIBLE

        messLayout = rootView.findViewById(R.id.proxy_mapMess)
        messLayout?.visibility = View.VISIBLE

        messDeleteButton = rootView.findViewById(R.id.proxy_MessDelete)
        messDeleteButton?.visibility = View.INVISIBLE

        keepLineBox = rootView.findViewById(R.id.proxy_KeepLine)
        keepLineBox?.text = owner.resources.getString(R.string.OtklRazr)
        keepLineBox?.visibility = View.VISIBLE
        keepLineBox?.setOnClickListener(this)
        keepLineBox?.setBackgroundColor(Color.argb(200, 200, 200, 200))

        mapView?.scalebar?.enabled = false

        mode = 4
        trgFire = fire
    }

    /**
     * Centres the camera on p at the given zoom with pitch 20. p must be non-null, and points with
     * |latitude| > 90 or |longitude| > 180 are ignored.
     */
    fun moveCamera(p: Point?, zoom: Double) {
        if (!(Math.abs(p!!.latitude()) > 90.0) && !(Math.abs(p.longitude()) > 180.0)) {
            cameraOptions = CameraOptions.Builder()
                .center(
                    Point.fromLngLat(
                        p.longitude(),
                        p.latitude()
                    )
                )
                .pitch(20.0) // Питч 20
                .zoom(zoom).build()
            mapView?.getMapboxMap()?.setCamera(cameraOptions)
        }
    }

    /**
     * Deletes all fire point markers, range circles and direction and sector lines, and empties
     * their maps so later draws start clean.
     */
    fun clearFpAnnotations() {
        for (value in fpMarkers.values) {
            pointManager?.delete(value)
        }
        fpMarkers.clear()
        for (value in rangeLines.values) {
            polylineManager?.delete(value)
        }
        rangeLines.clear()
        for (value in fpLines.values) {
            polylineManager?.delete(value)
        }
        fpLines.clear()
        mapView?.invalidate()
    }

    /**
     * Draws every listed fire point as type 4; allFpNames must be non-null, and the other lists
     * must be at least as long.
     */
    fun drawAllFirePoints() {
        for (i in 0..allFpNames?.size!! - 1) {
            if (startPoint == null) {
                startPoint = Point.fromLngLat(allFpLngs?.get(i)!!.toDouble(), allFpLats?.get(i)!!.toDouble())
            }
            val point = Point.fromLngLat(allFpLngs?.get(i)!!.toDouble(), allFpLats?.get(i)!!.toDouble())
            drawFirePoint(
                point, allFpNames?.get(i), 4, allFpAngles?.get(i), allFpSectors?.get(i), allFpArtSys?.get(i)!!
            )
        }
    }

    /**
     * Deletes every knp annotation from pointManager.
     */
    fun clearKnpMarkers() {
        for (value in knpMarkers.values) {
            pointManager?.delete(value)
        }
    }

    /**
     * Sizes and wires the buttons from the screen size in MainActivity, using 720×1024 when the
     * width is 0. It also sets the ruler tag to false, which showPlace needs, and hides the ruler
     * panel.
     */
    fun setupViews() {
        val width = MainActivity.screenWidthPx
        val height = MainActivity.screenHeightPx
        screenWidth = width
        screenHeight = height
        if (width == 0) {
            screenWidth = 720
            screenHeight = 1024
        }

        rulerButton = rootView.findViewById(R.id.proxy_btRules)
        changeButton = rootView.findViewById(R.id.proxy_btChange10)
        askButton = rootView.findViewById(R.id.proxy_btAsk)
        gpsButton = rootView.findViewById(R.id.proxy_btGps)
        val guideline = rootView.findViewById<Guideline>(R.id.proxy_guidelineHoris10)
        guideline?.setGuidelinePercent(0.97F)
        // Buttons are 9% of the shorter screen side: 1080×1920 gives 97 px, with icons at 66% of
        // that, 64 px.
        iconSize = (Math.min(screenWidth, screenHeight) * 0.09).toInt()
        changeButton?.layoutParams?.height = iconSize
        changeButton?.layoutParams?.width = iconSize
        val layersIcon = BitmapFactory.decodeResource(
            owner.requireContext().resources,
            R.mipmap.map_layers
        )
        changeButton?.setImageBitmap(
            Bitmap.createScaledBitmap(
                layersIcon,
                (iconSize * 0.66).toInt(), (iconSize * 0.66).toInt(), true
            )
        )
        // кнопка переключения типа карты
        if (isNetworkAvailable()) {
            changeButton?.visibility = View.VISIBLE
            changeButton?.setOnClickListener(this)
        }

        gpsButton?.visibility = View.VISIBLE
        gpsButton?.layoutParams?.height = iconSize
        gpsButton?.layoutParams?.width = iconSize
        val gpsIcon = BitmapFactory.decodeResource(
            owner.requireContext().resources,
            R.mipmap.gps_gray
        )
        gpsButton?.setImageBitmap(
            Bitmap.createScaledBitmap(
                gpsIcon,
                (iconSize * 0.66).toInt(), (iconSize * 0.66).toInt(), true
            )
        )
        gpsButton?.setOnClickListener(this)

        rulerButton?.visibility = View.VISIBLE
        rulerButton?.layoutParams?.width = iconSize
        rulerButton?.layoutParams?.height = iconSize
        val rulerIcon = BitmapFactory.decodeResource(
            owner.requireContext().resources,
            R.mipmap.ruler_gray
        )
        rulerButton?.setImageBitmap(
            Bitmap.createScaledBitmap(
                rulerIcon, (iconSize * 0.66).toInt(), (iconSize * 0.66).toInt(),
                true
            )
        )
        rulerButton?.imageAlpha = 150
        rulerButton?.tag = false
        rulerButton?.setOnClickListener(this)

        messLayout = rootView.findViewById(R.id.proxy_mapMess)
        keepLineBox = rootView.findViewById(R.id.proxy_KeepLine)
        keepLineBox?.tag = false
        keepLineBox?.setOnClickListener(this)
        messDeleteButton = rootView.findViewById(R.id.proxy_MessDelete)
        messDeleteButton?.setOnClickListener(this)
        messLayout?.visibility = View.GONE
    }

    /**
     * Deletes every target marker and sector annotation.
     */
    fun clearTargetMarkers() {
        for (value in trgMarkers.values) {
            pointManager?.delete(value)
        }
        for (value in trgSectors.values) {
            polygonManager?.delete(value)
        }
    }

    /**
     * Posts each draw step to the main thread from IO coroutines, skipping lists that are null.
     * The awaits finish once the posts are queued, not once the drawing is done, and the five
     * posts may reach the main thread in any order.
     */
    fun showData() {
        val scope = GlobalScope
        val targetsJob = scope.async(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { drawTargets() }
        }
        val firePointJob = scope.async(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { redrawFirePoint() }
        }
        val allFirePointsJob = scope.async(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { if (allFpNames != null) drawAllFirePoints() }
        }
        val knpJob = scope.async(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { if (knpNames != null) drawKnpPoints() }
        }
        val pathJob = scope.async(Dispatchers.IO) {
            Handler(Looper.getMainLooper()).post { if (pathLats != null) drawPath() }
        }
        scope.launch(Dispatchers.IO) {
            targetsJob.await()
            firePointJob.await()
            knpJob.await()
            pathJob.await()
            allFirePointsJob.await()
        }
    }

    /**
     * Deletes the knp marker of that name, if any; the knp lists are unchanged.
     */
    fun removePointMarker(name: String) {
        if (knpMarkers.containsKey(name)) {
            pointManager?.delete(knpMarkers[name]!!)
        }
    }

    /**
     * Replaces the path line with one through every path point, in list order; pathLats and
     * pathLngs must be non-null.
     */
    fun drawPath() {
        pathLine?.let { polylineManager?.delete(it) }
        val list = ArrayList<Point>()
        for (i in 0..pathLats?.size!! - 1) {
            list.add(Point.fromLngLat(pathLngs?.get(i)!!.toDouble(), pathLats?.get(i)!!.toDouble()))
        }
        val options = PolylineAnnotationOptions().withPoints(list.toList())
            .withLineWidth(1.5).withLineColor(colorDarkGray).withLineOpacity(0.6).withLineJoin(LineJoin.ROUND)
            .withLineGapWidth(2.0)
        pathLine = polylineManager?.create(options)
    }

    /**
     * Deletes the target's annotations, then removes every list entry with that number. Optional
     * lists that are null are skipped.
     */
    fun removeTargetByNumber(number: String) {
        if (trgMarkers.containsKey(number)) {
            pointManager?.delete(trgMarkers[number]!!)
        }
        if (trgSectors.containsKey(number)) {
            polygonManager?.delete(trgSectors[number]!!)
        }
        val count = trgNames?.size!!
        // Walking backwards keeps the indices still to be visited valid while entries are removed.
        for (i in count - 1 downTo 0) {
            if (number == trgNumbers?.get(i)) {
                trgNames?.removeAt(i)
                trgNumbers?.removeAt(i)
                trgXs?.removeAt(i)
                trgZs?.removeAt(i)
                trgYs?.removeAt(i)
                trgHemis?.removeAt(i)
                trgFronts?.removeAt(i)
                trgDepths?.removeAt(i)
                trgFrontStrs?.removeAt(i)
                trgDepthStrs?.removeAt(i)
                trgLats?.removeAt(i)
                trgLngs?.removeAt(i)
                trgImages?.removeAt(i)
            }
        }
    }

    /**
     * Draws every knp point with an empty description; knpNames, knpLats and knpLngs must be
     * non-null and the same length.
     */
    fun drawKnpPoints() {
        for (i in 0..knpNames?.size!! - 1) {
            if (startPoint == null) {
                startPoint = Point.fromLngLat(knpLngs?.get(i)!!.toDouble(), knpLats?.get(i)!!.toDouble())
            }
            val point = Point.fromLngLat(knpLngs?.get(i)!!.toDouble(), knpLats?.get(i)!!.toDouble())
            addKnpMarker(point, knpNames?.get(i), "")
        }
    }

    /**
     * Data attached to each point annotation as JSON through Gson. type is 1 for the current
     * place, 2 for targets, 3 for knp points, 4 for listed fire points and 5 for the current fire
     * point.
     */
    class MarkerData(@SerializedName("type") val type: Int) {
        /**
         * Set only for targets; for other types it stays unset.
         */
        @SerializedName("Number")
        lateinit var Number: String

        @SerializedName("snippet")
        lateinit var snippet: String

        @SerializedName("title")
        lateinit var title: String

        @SerializedName("lat")
        var lat = 0.0

        @SerializedName("lng")
        var lng = 0.0

        /**
         * Title and snippet start empty, so markers built with the one-argument constructor still
         * have text.
         */
        init {
            snippet = ""
            title = ""
        }

        constructor(type: Int, _title: String, _snippet: String) : this(type) {
            title = _title
            snippet = _snippet
        }

        /**
         * Serializes through Gson field reflection using the SerializedName keys.
         */
        fun toJson(): JsonElement {
            return Gson().toJsonTree(this)!!
        }
    }

    /**
     * Opens the balloon at the clicked marker.
     */
    inner class MarkerClickListener(_md: MarkerData) : OnPointAnnotationClickListener {
        private var marker: MarkerData = _md

        override fun onAnnotationClick(annotation: PointAnnotation): Boolean {
            // Returns true while busy so a quick second tap is swallowed rather than passed on as
            // a map click.
            if (busy.get()) return true
            busy.lazySet(true)
            targetPoint = annotation.point
            Log.e("AnnotationClick", "data:" + annotation.getData())
            val markerData =
                Gson().fromJson(annotation.getData().toString(), MarkerData::class.java)
            labelView?.text = markerData.title
            bodyView?.text = markerData.snippet
            balloonFrame?.visibility = View.VISIBLE
            balloonLayout?.visibility = View.VISIBLE
            // Преобразуйте координаты точки аннотации в пиксели экрана
            val coordinate =
                mapView?.getMapboxMap()?.pixelForCoordinate(annotation.point)!!
            // Cloning first keeps the balloon's other constraints; only its top and left offsets
            // change to the marker's pixel.
            constraintSet?.clone(balloonFrame!!)
            constraintSet?.connect(
                balloonLayout?.id!!, ConstraintSet.TOP, balloonFrame?.id!!, ConstraintSet.TOP,
                coordinate.y.toInt()
            )
            constraintSet?.connect(
                balloonLayout?.id!!, ConstraintSet.LEFT, balloonFrame?.id!!, ConstraintSet.LEFT,
                coordinate.x.toInt()
            )
            balloonLayout?.setOnClickListener(owner)
            // onClick reads this tag when the balloon is tapped.
            balloonLayout?.tag = markerData
            val changeBounds = ChangeBounds()
            changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
            changeBounds.duration = 25L
            TransitionManager.beginDelayedTransition(balloonFrame, changeBounds)
            constraintSet?.applyTo(balloonFrame)
            // Releases busy after clickDelay, as showPlace does.
            mapView?.postDelayed({ busy.lazySet(false) }, clickDelay)
            return true // Событие обработано
        }
    }
}
