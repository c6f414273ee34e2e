/*
 * Exercises the main screen under Robolectric against a fresh embedded broker in each test:
 * telemetry display, reconnection, one connection per screen, and the address, map, call and
 * settings buttons. Telemetry goes out retained through the Broker rule. Tests wait with idleUntil
 * for displayText to show it, since MQTT callbacks reach the main looper from other threads.
 */
package com.dravovel.smart.collar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val broker = Broker()

    private fun MainActivity.color(id: Int) = findViewById<TextView>(id).currentTextColor
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun telemetryShowsOnScreenAndMalformedMessageChangesNothing() {
        val activity = startMain(broker)
        // Battery 3900 shows " 66 %", 3000 shows "  0 %" and 4500 shows "100 %": the number is
        // right-aligned in three characters.
        assertEquals(" 66 %", activity.text(R.id.batValueTextView))
        assertEquals("38.5 度", activity.text(R.id.tempValueTextView))
        assertEquals("900 mV", activity.text(R.id.soundValueTextView))
        assertEquals("40 %", activity.text(R.id.lightValueTextView))
        assertEquals("120米", activity.text(R.id.distanceValueTextView))
        // These are not the plain degree values 116.390945 and 39.902057 of the NMEA strings but
        // converted ones; the latitude agrees with latitudeBd09 as checked in the map test.
        assertEquals("经度:116.403563", activity.text(R.id.longitudeTextView))
        assertEquals("纬度:39.909802", activity.text(R.id.latitudeTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
        val red = activity.getColor(R.color.red)
        val black = activity.getColor(R.color.black)
        // arr 1010 paints sound and temperature red and battery and distance black, one character
        // per label in that order; telemetryBranches checks that 0101 turns battery red.
        assertEquals(listOf(red, black, red, black), listOf(R.id.soundTextView, R.id.batTextView, R.id.tempTextView, R.id.distanceTextView).map { activity.color(it) })

        // A message that is not JSON still reaches displayText but leaves every value as it was.
        broker.telemetry("not json")
        idleUntil { activity.text(R.id.displayText) == "not json" }
        assertEquals(" 66 %", activity.text(R.id.batValueTextView))
        assertEquals("经度:116.403563", activity.text(R.id.longitudeTextView))
    }

    @Test
    fun telemetryBranches() {
        // Zero coordinates count as no position, and flag 0 hides the warning that flags 1 and 2
        // show.
        val activity = startMain(broker, telemetry(lon = "0", lat = "0", battery = 3000, distance = 0, flag = 0, arr = "0101"))
        assertEquals("  0 %", activity.text(R.id.batValueTextView))
        assertEquals("未获取到经纬度", activity.text(R.id.distanceValueTextView))
        assertEquals("经度:0.000000", activity.text(R.id.longitudeTextView))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
        assertEquals(activity.getColor(R.color.red), activity.color(R.id.batTextView))

        val alarm = telemetry(battery = 4500, flag = 2)
        broker.telemetry(alarm)
        idleUntil { activity.text(R.id.displayText) == alarm }
        assertEquals("100 %", activity.text(R.id.batValueTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
        val calm = telemetry(flag = 0)
        broker.telemetry(calm)
        idleUntil { activity.text(R.id.displayText) == calm }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
    }

    @Test
    fun lostConnectionConnectsAgain() {
        val activity = startMain(broker)
        // The app's client is the one whose id starts with kotlin-client-. The broker drops it,
        // and the new telemetry can only show once the app has connected again under another id.
        val first = broker.server.listConnectedClients().map { it.clientID }.single { it.startsWith("kotlin-client-") }
        broker.server.disconnectClient(first)
        val next = telemetry(battery = 4200)
        broker.telemetry(next)
        idleUntil { activity.text(R.id.displayText) == next }
        val now = broker.server.listConnectedClients().map { it.clientID }.filter { it.startsWith("kotlin-client-") }
        assertTrue(now.isNotEmpty() && first !in now)
    }

    @Test
    fun recreatedScreenLeavesOneConnection() {
        fun clients() = broker.server.listConnectedClients().map { it.clientID }.filter { it.startsWith("kotlin-client-") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { clients().size == 1 }
        val first = clients().single()
        // Recreating must close the old screen's connection: exactly one app client, with a new
        // id, is left.
        controller.recreate()
        idleUntil { clients().size == 1 && first !in clients() }
    }

    @Test
    fun withoutPositionAddressAndMapShowTheToast() {
        // No telemetry was sent, so there is no position and neither button may start anything.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.addressQueryButton)
        assertEquals("未连接到装置或正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        activity.click(R.id.mapButton)
        assertEquals("未连接到装置或正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun addressLookupShowsNearestPlaceOrOutOfRangeText() {
        val server = geocoder.start(RuntimeEnvironment.getApplication().getString(R.string.geocoderUrl))
        try {
            val activity = startMain(broker)
            activity.click(R.id.addressQueryButton)
            assertEquals("正在查询......", activity.text(R.id.addressTextView))
            // The geocoder stub answers with its nearest point, shown as address then title.
            idleUntil { activity.text(R.id.addressTextView) == "北京市东城区东长安街天安门" }

            // 9500.0000 is 95 degrees of latitude, which the geocoder stub rejects as out of
            // range.
            val north = telemetry(lat = "9500.0000")
            broker.telemetry(north)
            idleUntil { activity.text(R.id.displayText) == north }
            activity.click(R.id.addressQueryButton)
            idleUntil { activity.text(R.id.addressTextView) == "参数错误，纬度超出范围" }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun mapButtonStartsNavigationToThePosition() {
        val activity = startMain(broker)
        activity.click(R.id.mapButton)
        // The navigation link carries the BD-09 position; 39.9098 also matches the latitude shown
        // on screen.
        assertEquals("baidumap://map/navi?coord_type=bd09ll&location=${activity.latitudeBd09},${activity.longitudeBd09}&src=com.dravovel.smart.collar",
            shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(39.9098, activity.latitudeBd09, 1e-4)

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // handles the intent, and the app then shows this toast.
        shadowOf(activity.application).checkActivities(true)
        activity.click(R.id.mapButton)
        assertEquals("未安装地图应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callIsPlacedOnceThePermissionIsGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.callButton)
        // Robolectric records the permission request as a started activity with this action.
        // Granting and then calling onRequestPermissionsResult stands in for the user's answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity.action)

        // With the permission now held, the click places the call at once.
        activity.click(R.id.callButton)
        assertEquals("tel:00000000000", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun settingsOpenAndUpArrowReturns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.modifyThresholdButton)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ModifyThresholdActivity::class.java.name, intent.component?.className)
        val settings = Robolectric.buildActivity(ModifyThresholdActivity::class.java, intent).setup().get()
        // DISPLAY_HOME_AS_UP must be set; pressing home then only has to finish the screen.
        assertNotEquals(0, settings.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }
}
