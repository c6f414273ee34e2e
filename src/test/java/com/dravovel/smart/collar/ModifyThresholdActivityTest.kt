/*
 * Exercises the settings screen: the spinner's sections, threshold commands that must reach the
 * broker's command topic, sound calibration, the geofence switch, and the map picker page with its
 * JavaScript bridge. Commands go out over MainActivity's shared MQTT client. Tests that check them
 * therefore open the screen through openSettings, which first brings up a connected main screen;
 * the other tests build the screen alone.
 */
package com.dravovel.smart.collar

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyThresholdActivityTest {
    @get:Rule val broker = Broker()

    /**
     * Indexed by spinner position: position n shows sections[n] only.
     */
    private val sections = listOf(R.id.setTempLayout, R.id.setBatLayout, R.id.setSoundLayout, R.id.setMapLayout, R.id.setAlarmLayout)

    // The settings screen as the main screen's button opens it, with the app connected.
    private fun openSettings(): ModifyThresholdActivity {
        val main = startMain(broker)
        main.findViewById<View>(R.id.modifyThresholdButton).performClick()
        return Robolectric.buildActivity(ModifyThresholdActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun ModifyThresholdActivity.select(position: Int) {
        findViewById<Spinner>(R.id.spinnerId).setSelection(position)
        // A spinner selection reaches its listener through the main looper, so the looper is run
        // before anything is checked.
        idle()
    }

    private fun ModifyThresholdActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun ModifyThresholdActivity.click(id: Int) = findViewById<View>(id).performClick()
    private val ModifyThresholdActivity.page get() = shadowOf(webView)

    /**
     * Calls a method of the object registered as AndroidInterface, the way the page's script
     * would. The method is looked up by name alone, so it must not be overloaded.
     */
    private fun ModifyThresholdActivity.bridge(method: String, vararg args: String) {
        val bridge = page.getJavascriptInterface("AndroidInterface")
        bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args)
        idle()
    }

    @Test
    fun spinnerShowsTheMatchingSection() {
        val activity = Robolectric.buildActivity(ModifyThresholdActivity::class.java).setup().get()
        // Counting down from 4 makes every step a real change, since 0 is already selected and
        // choosing it again would not notify the listener.
        for (position in 4 downTo 0) {
            activity.select(position)
            assertEquals(sections.map { if (it == sections[position]) View.VISIBLE else View.GONE },
                sections.map { activity.findViewById<View>(it).visibility })
        }
    }

    @Test
    fun sendPublishesEachThresholdAndRejectsBadInput() {
        val activity = openSettings()
        activity.type(R.id.thresholdEditTextNumberTempH, "39")
        // High and low go out as separate commands: a valid high is published even while the empty
        // low is rejected with a toast.
        activity.type(R.id.thresholdEditTextNumberTempL, "")
        activity.click(R.id.thresholdButton)
        assertEquals("SCTH=39", broker.command())
        assertEquals("温度阈值有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.thresholdEditTextNumberTempL, "30")
        activity.click(R.id.thresholdButton)
        // Both are sent again on the second click, high first.
        assertEquals(listOf("SCTH=39", "SCTL=30"), listOf(broker.command(), broker.command()))

        // For each section, a good value and the command it produces, then a bad value and its
        // toast; battery 20 is sent as SCBL=3480.
        val cases = listOf(
            Triple(1, R.id.thresholdEditTextNumberBat, listOf("20" to "SCBL=3480", "81" to "电量阈值有误\n请重新输入!")),
            Triple(2, R.id.thresholdEditTextNumberSound, listOf("800" to "SCSR=800", "0" to "范围有误\n请重新输入!")),
            Triple(4, R.id.thresholdEditTextNumberAlarm, listOf("60" to "SCAMR=60", "" to "时间有误\n请重新输入!")))
        for ((position, field, inputs) in cases) {
            activity.select(position)
            val (good, command) = inputs[0]
            activity.type(field, good)
            activity.click(R.id.thresholdButton)
            assertEquals(command, broker.command())
            assertEquals("发送成功!", ShadowToast.getTextOfLatestToast())
            val (bad, error) = inputs[1]
            activity.type(field, bad)
            activity.click(R.id.thresholdButton)
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            // Waits one second and expects no command, so a rejected value publishes nothing.
            assertNull(broker.command(1))
        }
    }

    @Test
    fun soundCalibrationPublishes() {
        val activity = openSettings()
        activity.click(R.id.soundButton)
        assertEquals("SCSC=1", broker.command())
        assertEquals("校准发送成功!", ShadowToast.getTextOfLatestToast())

        // Disconnecting the shared client and waiting for that to finish makes the next publish
        // fail.
        MainActivity.mqttClient.disconnect(null, null).waitForCompletion()
        activity.click(R.id.soundButton)
        assertEquals("发送失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun geofenceSwitchShowsFieldsAndOffPublishes() {
        val activity = openSettings()
        activity.select(3)
        val fields = listOf(R.id.mapLonLayout, R.id.mapLatLayout, R.id.mapRangeLayout)
        activity.click(R.id.mapSwitch1)
        assertEquals(List(3) { View.VISIBLE }, fields.map { activity.findViewById<View>(it).visibility })
        // Switching on only shows the lon, lat and range fields; switching off publishes SCFRF=0
        // and hides them.
        assertNull(broker.command(1))
        activity.click(R.id.mapSwitch1)
        assertEquals("SCFRF=0", broker.command())
        assertEquals(List(3) { View.GONE }, fields.map { activity.findViewById<View>(it).visibility })
    }

    @Test
    fun mapPickerAsksForLocationWithoutPermission() {
        val activity = Robolectric.buildActivity(ModifyThresholdActivity::class.java).setup().get()
        activity.click(R.id.mapChooseButton)
        assertEquals("file:///android_asset/map_picker.html", activity.page.lastLoadedUrl)
        activity.bridge("onloadfinish")
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Without the permission, the page gets no JavaScript call at all.
        assertNull(activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun mapPickerDrawsPositionAndSendsThePickedFence() {
        val activity = openSettings()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The location client stub reads the last known location from LocationManager, so this is
        // the position the screen gets.
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            longitude = 116.404; latitude = 39.915; time = System.currentTimeMillis()
        })
        activity.select(3)
        activity.click(R.id.mapChooseButton)
        activity.bridge("onloadfinish")
        // 116.404, 39.915 read as WGS-84 is drawn at its BD-09 value, the same numbers
        // CoordinateTransformTest works out, with a radius of 500.
        assertEquals("javascript:drawCircle(116.41662724378733, 39.922699552216216,500)", activity.page.lastEvaluatedJavascript)

        activity.type(R.id.thresholdEditTextNumberMap, "8o0")
        // A non-digit entry is flagged on the field; a valid one moves the circle on the page.
        assertEquals("仅允许输入数字", activity.findViewById<EditText>(R.id.thresholdEditTextNumberMap).error)
        activity.type(R.id.thresholdEditTextNumberMap, "800")
        assertEquals("javascript:setCircle(800)", activity.page.lastEvaluatedJavascript)

        // The picked point comes back as BD-09 and is sent converted: 116.391384, 39.907253 is
        // bd09ToWgs84(116.404, 39.915) from CoordinateTransformTest.
        activity.bridge("onLocationSelected", "116.404", "39.915")
        assertEquals("116.404", activity.findViewById<EditText>(R.id.thresholdEditTextNumberMapLng).text.toString())
        activity.click(R.id.thresholdButton)
        val (lng, lat, radius) = broker.command()!!.removePrefix("SCFRM=").split(",")
        assertEquals(116.391384, lng.toDouble(), 1e-6)
        assertEquals(39.907253, lat.toDouble(), 1e-6)
        assertEquals("800", radius)

        // A longitude that is only a dot is refused with a toast.
        activity.type(R.id.thresholdEditTextNumberMapLng, ".")
        activity.click(R.id.thresholdButton)
        assertEquals("电子围栏有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInThePageBeforeLeaving() {
        val activity = Robolectric.buildActivity(ModifyThresholdActivity::class.java).setup().get()
        activity.click(R.id.mapChooseButton)
        activity.page.setCanGoBack(true)
        activity.onBackPressed()
        // Back steps back in the page while it can, and finishes the screen only once it cannot.
        assertEquals(1, activity.page.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.page.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
