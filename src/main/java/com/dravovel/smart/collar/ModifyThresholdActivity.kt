/*
 * Lets the user pick one of five alert settings from a spinner, shows only the matching input
 * panel, checks the typed value against a fixed range and publishes a command string through the
 * MQTT client held by MainActivity. The spinner listener stores the selected id in a local that
 * the send button reads, so the button only sends once a selection has been reported. A local HTML
 * map inside a WebView is wired both ways: page script calls a small bridge class to fill the
 * longitude and latitude fields and to ask for the device position, and Kotlin pushes that
 * position and the fence circle back into the page with evaluateJavascript. Fence coordinates sit
 * in the fields in the map's BD-09 system and are converted to WGS-84 only when the fence is sent.
 */
package com.dravovel.smart.collar

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class ModifyThresholdActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener that reads it can fire. onBackPressed, the radius
     * watcher and getCurrentLocation all use it, so that assignment must stay ahead of those
     * paths.
     */
    lateinit var webView: WebView

    /**
     * Returning true tells the framework the up navigation was handled, so no further up handling
     * runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish() // 结束当前活动返回上一级活动
        return true
    }
    private fun isDarkMode(activity: ModifyThresholdActivity): Boolean {
        // In Kotlin the infix `and` binds tighter than `==`, so the night bits are masked first
        // and then compared. Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode is
        // treated as light.
        return activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
    private fun setStatusBarTextColor(activity: ModifyThresholdActivity, isDarkText: Boolean) {
        val window = activity.window
        val decorView = window.decorView
        // Assigns the whole flag word and replaces whatever was set before, including
        // LAYOUT_STABLE from onCreate, so a caller must include any flag it wants kept.
        // LIGHT_STATUS_BAR asks for dark status bar icons.
        decorView.systemUiVisibility = if (isDarkText) {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
    /**
     * Publishing is asynchronous, with QoS 1 and no retain flag by default. A failure shows its
     * own toast later from the callback. An MqttException thrown synchronously (as when the client
     * is not connected) shows the same toast here and returns false, so no success toast follows.
     */
    private fun publish(activity: ModifyThresholdActivity, topic: String, payload: String, qos: Int = 1, retained: Boolean = false): Boolean {
        try {
            val message = MqttMessage()
            // toByteArray uses UTF-8, so the ASCII command text reaches the broker byte for byte.
            message.payload = payload.toByteArray()
            message.qos = qos
            message.isRetained = retained
            // The listener is the only place a later delivery failure shows up; a success is only
            // logged.
            MainActivity.mqttClient.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(ContentValues.TAG, "$payload published to $topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(ContentValues.TAG, "Failed to publish $payload to $topic")
                    Toast.makeText(activity.applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                }
            })
            return true
        } catch (e: MqttException) {
            e.printStackTrace()
            Toast.makeText(activity.applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
            return false
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threshold)

        //输入框键盘上移
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        //需要设置这个才能设置状态栏颜色
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        //布局延伸到状态栏
        val decorView: View = window.decorView
        // The layout is drawn under the status bar. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint that bar, and it is then made transparent so the content shows through.
        val option: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.setSystemUiVisibility(option)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(Color.TRANSPARENT)

        //改变状态栏颜色（黑色和白色之间切换）
        if (!isDarkMode(this)) {
            setStatusBarTextColor(this, true)
        } else {
            setStatusBarTextColor(this, false)
        }

        val spinner: Spinner = findViewById(R.id.spinnerId)
        //define a spinner list,指定可选项
        val spinnerList = listOf("体温", "电池", "声音","电子围栏","倒计时")

        // ArrayAdapter reports each item's position as its id, so the listener sees ids 0 to 4 in
        // this list's order: temperature, battery, sound, fence, countdown. Reordering the list
        // changes which panel and which send branch each entry maps to.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,spinnerList) //为spinner装配一个适配器，在适配器中指定可选项列表和布局
        spinner.adapter = adapter




        //根据选中的阈值类型设置布局隐藏与显示
        val layoutTemp: LinearLayout = findViewById(R.id.setTempLayout)
        val layoutBat: LinearLayout = findViewById(R.id.setBatLayout)
        val layoutSound: LinearLayout = findViewById(R.id.setSoundLayout)
        val layoutMap: LinearLayout = findViewById(R.id.setMapLayout)
        val layoutCountDown: LinearLayout = findViewById(R.id.setAlarmLayout)
        // These three fence rows are shown and hidden by the map switch, separately from the
        // spinner's panel switching.
        val mapLonLayout: LinearLayout = findViewById(R.id.mapLonLayout)
        val mapLatLayout: LinearLayout = findViewById(R.id.mapLatLayout)
        val mapRangeLayout: LinearLayout = findViewById(R.id.mapRangeLayout)

        //获取输入框
        val numEditTH: EditText = findViewById(R.id.thresholdEditTextNumberTempH)
        val numEditTL: EditText = findViewById(R.id.thresholdEditTextNumberTempL)
        val numEditB: EditText = findViewById(R.id.thresholdEditTextNumberBat)
        val numEditS: EditText = findViewById(R.id.thresholdEditTextNumberSound)
        val numEditCD: EditText = findViewById(R.id.thresholdEditTextNumberAlarm)
        val numEditMapLng: EditText = findViewById(R.id.thresholdEditTextNumberMapLng)
        val numEditMapLat: EditText = findViewById(R.id.thresholdEditTextNumberMapLat)
        val numEditMapRadius: EditText = findViewById(R.id.thresholdEditTextNumberMap)

        val soundBtn: Button = findViewById(R.id.soundButton)
        soundBtn.setOnClickListener(){
            val topic = resources.getString(R.string.cmdTopic)
            // SCSC=1 is sent on the command topic. The button's toast shows the calibration
            // message right after publish hands the message on.
            val payload = "SCSC=1"
            if (publish(this,topic,payload))
                Toast.makeText(this, "校准发送成功!", Toast.LENGTH_SHORT).show()
        }

        //电子围栏地图选点按钮
        val mapChooseButton: Button = findViewById(R.id.mapChooseButton)
        val mapSwitch: Switch = findViewById(R.id.mapSwitch1)
        // Switching on only reveals the rows and publishes nothing; the fence itself goes out from
        // the threshold button while the fence item is selected. Switching off publishes SCFRF=0
        // at once and hides the rows whether or not the publish was accepted.
        mapSwitch.setOnClickListener {
            if(mapSwitch.isChecked){
                Toast.makeText(this,
                    "请设置电子围栏",
                    Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = View.VISIBLE
                mapLatLayout.visibility = View.VISIBLE
                mapRangeLayout.visibility = View.VISIBLE
            }
            else {
                val topic = resources.getString(R.string.cmdTopic)
                var payload = "SCFRF=0"
                if (publish(this,topic,payload))
                    Toast.makeText(this, "关闭电子围栏!", Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = View.GONE
                mapLatLayout.visibility = View.GONE
                mapRangeLayout.visibility = View.GONE
            }
        }



        //获取发送阈值按钮
        val thresholdButton: Button = findViewById(R.id.thresholdButton)



        //设置一个TextWatcher监听输入框的改变(范围)
        numEditMapRadius.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 在文本改变时检查是否包含非数字字符
                val input = s.toString()
                // Only digit-only, non-empty text that fits an Int redraws the circle. An empty
                // field leaves the map as it is, and any other text only sets an error on the field.
                if (input.isNotEmpty() && (!input.matches("\\d+".toRegex()) || input.toIntOrNull() == null)) {
                    // 如果输入包含非数字字符，显示错误信息到EditText
                    numEditMapRadius.error = "仅允许输入数字"
                } else if (input.isNotEmpty()) {
                    // 按新的范围重新画圆
                    webView.evaluateJavascript("javascript:clearCircles()") { value ->
                        // 在这里处理JavaScript函数的返回值
                        Log.d("WebView", "JavaScript Result: $value")
                    }
                    // The text is read again from the field. The branch has already proved it fits
                    // an Int, so toInt cannot throw here. Each keystroke redraws: typing 300 calls
                    // setCircle with 3, then 30, then 300, and clearCircles runs before each call.
                    webView.evaluateJavascript("javascript:setCircle(${numEditMapRadius.text.toString().toInt()})") { value ->
                        // 在这里处理JavaScript函数的返回值
                        Log.d("WebView", "JavaScript Result: $value")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })


        //获取spinner生成的id
        var spinnerID = -1
        // Assigned after the radius watcher was registered. That order holds because the watcher
        // only fires on later edits.
        webView = findViewById<WebView>(R.id.mapWebView)
        //给spinner设置监听
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            //选中spinner条目时做的事
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Written into the onCreate local that the send button reads. With ArrayAdapter
                // the id equals the position.
                spinnerID = id.toInt()
                val selectedItem = parent.getItemAtPosition(position)
                Log.d("SpinnerExample", "Selected item ID: $spinnerID")
                Log.d("SpinnerExample", "Selected item position: $position")
                // 在这里可以根据选中的项执行相应的操作
                Log.d("SpinnerExample", "Selected item: $selectedItem")
                // Each branch shows exactly one of the five panels and hides the other four. An id
                // outside 0 to 4 leaves visibility as it was.
                if(spinnerID != -1){
                    if(spinnerID == 0){
                        layoutTemp.visibility = View.VISIBLE
                        layoutBat.visibility = View.GONE
                        layoutSound.visibility = View.GONE
                        layoutMap.visibility = View.GONE
                        layoutCountDown.visibility = View.GONE
                    }
                    else if(spinnerID == 1){
                        layoutTemp.visibility = View.GONE
                        layoutBat.visibility = View.VISIBLE
                        layoutSound.visibility = View.GONE
                        layoutMap.visibility = View.GONE
                        layoutCountDown.visibility = View.GONE
                    }
                    else if(spinnerID == 2){
                        layoutTemp.visibility = View.GONE
                        layoutBat.visibility = View.GONE
                        layoutSound.visibility = View.VISIBLE
                        layoutMap.visibility = View.GONE
                        layoutCountDown.visibility = View.GONE
                    }
                    else if(spinnerID == 3){
                        layoutTemp.visibility = View.GONE
                        layoutBat.visibility = View.GONE
                        layoutSound.visibility = View.GONE
                        layoutMap.visibility = View.VISIBLE
                        layoutCountDown.visibility = View.GONE
                    }
                    else if(spinnerID == 4){
                        layoutTemp.visibility = View.GONE
                        layoutBat.visibility = View.GONE
                        layoutSound.visibility = View.GONE
                        layoutMap.visibility = View.GONE
                        layoutCountDown.visibility = View.VISIBLE
                    }
                }
            }


            //没有选中spinner时做的事
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Do nothing
            }
        }

        //定位服务
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        //地图选点
        class WebAppInterface {
            // Methods marked @JavascriptInterface are reached from page script as AndroidInterface
            // and run on a WebView background thread, which is why setText is posted with
            // runOnUiThread. lng and lat arrive as the page's strings and are not parsed here; the
            // send button checks them later.
            @JavascriptInterface
            fun onLocationSelected(lng: String, lat: String) {
                // 使用 runOnUiThread 确保在主线程中执行
                runOnUiThread {
                    numEditMapLng.setText(lng)
                    numEditMapLat.setText(lat)
                }
            }
            // Called from page script. It logs, then calls getCurrentLocation, which pushes lng,
            // lat and a circle back into the page.
            @JavascriptInterface
            fun onloadfinish() {
                Log.d("WebView", "onloadfinish()")
                getCurrentLocation()
            }
        }




        //Web view加载本地文件前面要加：file:///android_asset/
        mapChooseButton.setOnClickListener(){
            // Each click reapplies these settings, reloads map_picker.html from the app's assets
            // and registers the bridge again under the name AndroidInterface, the name page script
            // uses to reach onLocationSelected and onloadfinish.
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()
            webView.loadUrl("file:///android_asset/map_picker.html")
            webView.addJavascriptInterface(WebAppInterface(), "AndroidInterface")
        }

        //点击按钮发送阈值，根据选中的阈值类型做事
        thresholdButton.setOnClickListener{
            // spinnerID is -1 until the spinner reports a selection. After that it picks one of
            // five branches, and each branch validates its own field before publishing.
            if(spinnerID != -1){
                if(spinnerID == 0){
                    // toIntOrNull rejects empty or non-integer text before any toInt runs, so the
                    // later toInt calls cannot throw. Values from 1 to 50 pass: 38 sends SCTH=38,
                    // while 0 or 51 shows the error toast.
                    if(numEditTH.text.toString().toIntOrNull() != null && numEditTH.text.toString().toInt() <= 50 && numEditTH.text.toString().toInt() > 0){
                        val topic = resources.getString(R.string.cmdTopic)
                        var payload = "SCTH="+numEditTH.text.toString().toInt()
                        if (publish(this,topic,payload))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this,
                            "温度阈值有误\n请重新输入!",
                            Toast.LENGTH_SHORT).show()
                    }
                    // High and low are checked and sent independently, so a bad high value still
                    // lets a good low value go out. The click handler pauses 500 ms on the calling
                    // thread between the two.
                    SystemClock.sleep(500)
                    if(numEditTL.text.toString().toIntOrNull() != null && numEditTL.text.toString().toInt() <= 50 && numEditTL.text.toString().toInt() > 0){
                        val topic = resources.getString(R.string.cmdTopic)
                        var payload = "SCTL="+numEditTL.text.toString().toInt()
                        if (publish(this,topic,payload))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this,
                            "温度阈值有误\n请重新输入!",
                            Toast.LENGTH_SHORT).show()
                    }
                }
                else if(spinnerID == 1){
                    // Accepts 5 to 80 and sends value*9 + 3300 instead of the typed number: 5
                    // gives SCBL=3345, 20 gives SCBL=3480, 80 gives SCBL=4020.
                    if(numEditB.text.toString().toIntOrNull() != null && numEditB.text.toString().toInt() <= 80 && numEditB.text.toString().toInt() >= 5){
                        val topic = resources.getString(R.string.cmdTopic)
                        var payload = "SCBL="+(numEditB.text.toString().toInt()*9 + 3300)
                        if (publish(this,topic,payload))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this,
                            "电量阈值有误\n请重新输入!",
                            Toast.LENGTH_SHORT).show()
                    }
                }
                else if(spinnerID == 2){
                    // Accepts 1 to 800 and sends the number unchanged, e.g. 120 gives SCSR=120.
                    if(numEditS.text.toString().toIntOrNull() != null && numEditS.text.toString().toInt() <= 800 && numEditS.text.toString().toInt() >= 1){
                        val topic = resources.getString(R.string.cmdTopic)
                        var payload = "SCSR="+numEditS.text.toString().toInt()
                        if (publish(this,topic,payload))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this,
                            "范围有误\n请重新输入!",
                            Toast.LENGTH_SHORT).show()
                    }
                }
                else if(spinnerID == 3){
                    // Three nested checks: longitude in (0, 180], latitude in (0, 90] and radius
                    // from 1 to 65535. Zero or negative coordinates fail, and any failure shows
                    // the same fence error toast.
                    if(numEditMapLng.text.toString().toDoubleOrNull() != null && numEditMapLng.text.toString().toDouble() <= 180 && numEditMapLng.text.toString().toDouble() > 0){
                        if(numEditMapLat.text.toString().toDoubleOrNull() != null && numEditMapLat.text.toString().toDouble() <= 90 && numEditMapLat.text.toString().toDouble() > 0) {
                            if (numEditMapRadius.text.toString().toIntOrNull() != null && numEditMapRadius.text.toString().toInt() <= 65535 && numEditMapRadius.text.toString().toInt() > 0) {

                                //将bd09转换为wgs84
                                var bd2WGS = CoordinateTransform()
                                // The fields hold the BD-09 pair picked on the map. The code
                                // treats index 0 of the result as longitude and index 1 as
                                // latitude, as getCurrentLocation does.
                                var wgsArr = bd2WGS.bd09ToWgs84(numEditMapLng.text.toString().toDouble(),numEditMapLat.text.toString().toDouble())
                                val topic = resources.getString(R.string.cmdTopic)
                                //坐标格式为wgs84
                                var payload = "SCFRM=" + wgsArr[0] + "," + wgsArr[1] + "," + numEditMapRadius.text.toString().toInt()
                                // The payload joins each converted coordinate's Double string with
                                // the integer radius, giving SCFRM=<lng>,<lat>,<radius> at full
                                // Double precision.
                                if (publish(this, topic, payload))
                                    Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                            }
                            else {
                                Toast.makeText(this, "电子围栏有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                            }
                        }
                        else {
                            Toast.makeText(this, "电子围栏有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else {
                        Toast.makeText(this, "电子围栏有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                    }
                }
                else if(spinnerID == 4){
                    // Accepts 1 to 3600 inclusive and sends the number unchanged, e.g. 60 gives
                    // SCAMR=60.
                    if(numEditCD.text.toString().toIntOrNull() != null && numEditCD.text.toString().toInt() <= 3600 && numEditCD.text.toString().toInt() >= 1){
                        val topic = resources.getString(R.string.cmdTopic)
                        var payload = "SCAMR="+numEditCD.text.toString().toInt()
                        if (publish(this,topic,payload))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this,
                            "时间有误\n请重新输入!",
                            Toast.LENGTH_SHORT).show()
                    }
                }

            }
            else {
                // Reached only while the spinner has not yet reported a selection.
                Toast.makeText(this, "请选择一个阈值", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Back first steps through the WebView's own page history, so after navigation inside the map
     * page it can take several presses to leave the activity.
     */
    override fun onBackPressed() {
        // 检查WebView是否可以返回
        if (webView.canGoBack()) {
            // 如果WebView可以返回，返回上一个页面
            webView.goBack()
        } else {
            // 否则，执行默认的返回操作
            super.onBackPressed()
        }
    }

    //****************************************定位
    private lateinit var fusedLocationClient: FusedLocationProviderClient




    @RequiresApi(Build.VERSION_CODES.M)
    fun getCurrentLocation() {
        // Without fine location permission this only requests it and returns, so no position
        // reaches the map on this call.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 没有权限，请求权限
            requestLocationPermission()
            return
        }
        // lastLocation delivers the provider's most recent known fix, which can be null. A null
        // fix only shows a toast and leaves the map unchanged.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                var lng = location.longitude
                var lat = location.latitude

                //输入经纬度，wgs84转bd09
                if(lng > 1 && lat > 1){
                    val wgs2BD = CoordinateTransform()
                    var bd09Arr = wgs2BD.wgs84ToBd09(lng,lat)
                    Log.d(ContentValues.TAG,"转百度坐标系："+bd09Arr)
                    lng = bd09Arr[0]
                    lat = bd09Arr[1]
                } else {
                    lng = 0.0
                    lat = 0.0
                }

                // The page globals lng and lat are set first. Then updateMap and drawCircle get
                // the same pair, drawCircle with a fixed 500. The numbers enter the scripts as
                // Double strings, so they become JavaScript number literals.
                Log.d("getCurrentLocation", "位置: $lng, $lat") // 打印位置信息
                // 在 WebView 中显示位置标记
                webView.evaluateJavascript("javascript:lng = $lng") { value ->
                    // 在这里处理JavaScript函数的返回值
                    Log.d("WebView", "JavaScript Result: $value")
                }
                webView.evaluateJavascript("javascript:lat = $lat") { value ->
                    // 在这里处理JavaScript函数的返回值
                    Log.d("WebView", "JavaScript Result: $value")
                }
                webView.evaluateJavascript("javascript:updateMap($lng, $lat)") { value ->
                    // 在这里处理JavaScript函数的返回值
                    Log.d("WebView", "JavaScript Result: $value")
                }
                webView.evaluateJavascript("javascript:drawCircle($lng, ${lat},500)") { value ->
                    // 在这里处理JavaScript函数的返回值
                    Log.d("WebView", "JavaScript Result: $value")
                }
            } else {
                Toast.makeText(
                    this,
                    "无法获取位置",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }




    private fun requestLocationPermission() {
        // The request code is passed back with the permission result, so a result callback can
        // tell this request apart from others.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }




    companion object {
        /**
         * Only tags the location permission request; the system just echoes it back with the
         * result.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 100
    }
    //**********************************************定位
}
