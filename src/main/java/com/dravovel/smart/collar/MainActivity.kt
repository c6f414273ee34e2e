/*
 * Shows live readings from a device that publishes JSON over MQTT, and offers address lookup, map
 * navigation, a phone call and a threshold screen. onCreate sets up the status bar and a SoundPool
 * alarm, then calls connect(), which builds the shared client, parses each incoming message into
 * the views and stores position in the activity's fields. The address and map buttons read only
 * the converted bd09 fields, so both wait until a message has given a position above 1. The
 * address lookup runs on a worker thread and returns its text to the main thread through a
 * Handler. onDestroy disconnects the client and releases the sound pool.
 */
package com.dravovel.smart.collar

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient

import kotlin.random.Random

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Raw position as parsed from the latest message, before conversion.
     */
    var latitude : Double = 0.0
    /**
     * Converted position written by messageArrived; 0.0 means no usable fix, and both buttons
     * refuse to act until it is above 1.
     */
    var latitudeBd09 : Double = 0.0
    var longitude : Double = 0.0
    var longitudeBd09 : Double = 0.0
    /**
     * Flag from the previous message, starting at 0, so the alarm reacts only when the flag
     * changes and the first nonzero flag starts it.
     */
    var lastWarning : Int = 0
    /**
     * Stream of the looping alarm, kept so a later zero flag can pause that same stream.
     */
    var alarmStreamId : Int = 0
    lateinit var soundPool: SoundPool

    companion object {
        /**
         * Held in the companion object, so one client exists per process; each connect() call
         * replaces it, and disconnect() acts on whichever client is current.
         */
        lateinit var mqttClient: MqttAndroidClient
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //初始化状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS )
        // Lets the layout draw under the status bar, which is then made transparent.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  //设置一个flag，表示要修改status bar 颜色.
        window.statusBarColor = Color.TRANSPARENT; //修改状态栏的颜色

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        // Media attributes with up to three simultaneous streams; the alarm uses one looping
        // stream.
        soundPool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(audioAttributes).build()
        val afd = assets.openFd("warning.mp3")
        // load returns the id at once while the sample is decoded asynchronously; the descriptor
        // is closed once load has been called.
        val soundId = soundPool.load(afd, 1)
        afd.close()

        val addressQueryButton = findViewById<Button>(R.id.addressQueryButton)
        val mapButton = findViewById<Button>(R.id.mapButton)
        val addressTextView = findViewById<TextView>(R.id.addressTextView)

        // On a light theme the status bar gets dark text, and on a dark theme it gets light text.
        if(!isDarkMode(this)) {
            // 设置状态栏文字颜色为黑色
             setStatusBarTextColor(this, true)
        } else{
            setStatusBarTextColor(this, false)
        }

        // 进行MQTTClient连接
        connect(soundPool, soundId, this, this)

        // Handle the delivered data
        val addressHandler = object : Handler() {
            // The Handler is created on the main thread in onCreate, so this runs there and may
            // touch addressTextView; only messages with what == 1 are used.
            override fun handleMessage(msg: Message) {
                if (msg.what == 1) {
                    val data = msg.data
                    val addressQueryResult = data.getString("address")
                    addressTextView.text = addressQueryResult
                }
            }
        }
        //查询当前经度纬度所在地址
        addressQueryButton.setOnClickListener{
            // Values of 1 or less, including the 0.0 default, count as "no fix yet".
            if (longitudeBd09 > 1 && latitudeBd09 > 1){
                addressTextView.text = "正在查询......"

                object : Thread() {
                    override fun run() {
                        val gcoder = MyRequest()
                        // The query puts latitude before longitude and asks for points of interest
                        // with get_poi=1.
                        val urlAddress = "${getString(R.string.geocoderUrl)}?location=${latitudeBd09},${longitudeBd09}&get_poi=1&key=YOUR_MAP_KEY&apptag=lbs_geocoder"
                        val strRes = gcoder.get(urlAddress)
                        Log.d("addressQuery", strRes)
                        try {
                            // An empty response sends nothing, so the view keeps showing the
                            // "querying" text.
                            if (strRes.isNotEmpty()) {
                                val jsonObject = JSONObject(strRes)
                                val status = jsonObject.getInt("status")
                                val addressQueryResult: String
                                if (status == 0) {
                                    val jsonResult = jsonObject.getJSONObject("result")
                                    val poiCount = jsonResult.getInt("poi_count")
                                    // Only the first POI is used, shown as its address followed by
                                    // its title; with a poi_count of 0 the view is cleared.
                                    addressQueryResult = if (poiCount > 0) {
                                        val jsonPois = jsonResult.getJSONArray("pois")
                                        val poisObj = jsonPois.getJSONObject(0)
                                        poisObj.getString("address") + poisObj.getString("title")
                                    } else ""
                                } else if (status == 348) {
                                    addressQueryResult = "参数错误，纬度超出范围"
                                } else {
                                    addressQueryResult = ""
                                }

                                // Construct the data bundle
                                val bundle = Bundle()
                                bundle.putString("address", addressQueryResult)

                                // Send the data bundle to the handler
                                val msg = Message()
                                msg.data = bundle
                                msg.what = 1
                                // Passes the text to the main-thread Handler, because the worker
                                // thread may not change views.
                                addressHandler.sendMessage(msg)
                            }
                        } catch (e: JSONException) {
                            // Malformed JSON is only logged, so the view keeps its "querying"
                            // text.
                            Log.e("addressQuery", "JSON parsing error", e)
                        }
                        Looper.prepare()
                        Looper.loop()
                    }
                }.start()
            } else {
                // Tells the user the device is not connected or is still searching for satellites.
                Toast.makeText(this, "未连接到装置或正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }
        }

        //打开地图应用
        mapButton.setOnClickListener {
            if (longitudeBd09 > 1 && latitudeBd09 > 1) {
                // Builds a navi deep link with coord_type=bd09ll and the location given as
                // latitude then longitude, plus the app's package as src.
                val sb = StringBuffer("baidumap://map/navi").append("?coord_type=bd09ll&location=").append("${latitudeBd09},${longitudeBd09}").append("&src=com.dravovel.smart.collar")
                val i = Intent()
                i.data = Uri.parse(sb.toString())
                try {
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "未安装地图应用", Toast.LENGTH_SHORT).show()
                }
            } else{
                Toast.makeText(this, "未连接到装置或正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }
        }

        val callButton = findViewById<Button>(R.id.callButton)
        callButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:00000000000")
            }
            // ACTION_CALL needs CALL_PHONE; without it the button only asks for the permission,
            // and the call is placed in onRequestPermissionsResult with request code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
                startActivity(intent)
            } else {
                // 申请拨号权限
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
            }
        }

        val modifyThresholdButton = findViewById<Button>(R.id.modifyThresholdButton)
        modifyThresholdButton.setOnClickListener {
            val intent = Intent()
            // Opens the threshold screen with no extras.
            intent.setClass(this@MainActivity, ModifyThresholdActivity::class.java)
            startActivity(intent)
        }
    }

    // 判断当前是否为黑夜模式
    private fun isDarkMode(activity: MainActivity) : Boolean {
        // Masks out the night bits of uiMode; infix and binds tighter than ==, so the mask is
        // applied before the comparison.
        return activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    // 设置状态栏文字颜色
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setStatusBarTextColor(activity: MainActivity, isDark: Boolean) {
        // Assigns the whole flag set, so the LAYOUT_STABLE flag set in onCreate is not kept. true
        // adds LIGHT_STATUS_BAR, which gives dark status-bar icons and text.
        activity.window.decorView.systemUiVisibility = if (isDark) {
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        } else {
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    // 订阅
    private fun subscribe(topic: String, qos: Int = 1) {
        // Subscription is asynchronous, and its result is only logged; a synchronous MqttException
        // is caught and printed.
        try {
            mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 取消订阅
    private fun unsubscribe(topic: String) {
        // Asynchronous like subscribe; the outcome is only logged.
        try {
            mqttClient.unsubscribe(topic, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Unsubscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to unsubscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 断开连接
    private fun disconnect() {
        // Asynchronous disconnect of the current client; its outcome is only logged.
        try {
            mqttClient.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to disconnect")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    //生成clientID
    private fun generateRandomString(length: Int): String {
        val charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Draws each character independently from the 62-character set, so length 16 gives 16
        // letters or digits.
        return List(length) { charset[Random.nextInt(charset.length)] }.joinToString("")
    }

    // 接收订阅数据，并刷新UI
    @RequiresApi(Build.VERSION_CODES.O)
    private fun connect(soundPool: SoundPool, soundId: Int, activity: MainActivity, context: Context) {
        // Starts the sample in an infinite loop (-1) and pauses it at once; the returned stream id
        // is not stored.
        val streamId = soundPool.play(soundId, 1F, 1F, 0, -1, 1F)
        soundPool.pause(streamId)
        val displayText = findViewById<TextView>(R.id.displayText)
        val textViewWarning = findViewById<TextView>(R.id.TextViewWarning)
        val batTextView = findViewById<TextView>(R.id.batTextView)
        val tempTextView = findViewById<TextView>(R.id.tempTextView)
        val soundTextView = findViewById<TextView>(R.id.soundTextView)
        val lightTextView = findViewById<TextView>(R.id.lightTextView)
        val distanceTextView = findViewById<TextView>(R.id.distanceTextView)
        val batValueTextView = findViewById<TextView>(R.id.batValueTextView)
        val tempValueTextView = findViewById<TextView>(R.id.tempValueTextView)
        val soundValueTextView = findViewById<TextView>(R.id.soundValueTextView)
        val lightValueTextView = findViewById<TextView>(R.id.lightValueTextView)
        val distanceValueTextView = findViewById<TextView>(R.id.distanceValueTextView)
        val longitudeTextView = findViewById<TextView>(R.id.longitudeTextView)
        val latitudeTextView = findViewById<TextView>(R.id.latitudeTextView)

        // Locals captured by the callback; each connect() call starts them fresh.
        var warning = 0
        var arr : String = ""
        val random = generateRandomString(16)
        // A new random suffix is made on every call, so a reconnect uses a different id, for
        // example "kotlin-client-" plus 16 characters.
        val clientId = "kotlin-client-${random}"
        print("clientId: $clientId")
        // The broker URI comes from a string resource.
        mqttClient = MqttAndroidClient(context, activity.resources.getString(R.string.mqttServer), clientId, Ack.AUTO_ACK)
        mqttClient.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                val context = activity.applicationContext
                // Rebuilds everything through connect(): new client and id, new callback, views
                // looked up again and the sound primed again.
                connect(soundPool, soundId, activity, context)
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // A null message becomes an empty payload, which fails JSON parsing and is logged
                // below; the raw text is shown in displayText before parsing either way.
                val msg = String(message?.payload ?: ByteArray(0))
                Log.d(TAG, "Receive message: $msg")
                displayText.text = msg
                print(msg)
                try {
                    val jsonObject = JSONObject(msg)
                    val id = jsonObject.getString("id")
                    val dataObject = jsonObject.getJSONObject("data")
                    val temp = dataObject.getDouble("temp")
                    val sound = dataObject.getInt("sound")
                    val light = dataObject.getInt("light")
                    val battery = dataObject.getInt("battery")
                    val distance = dataObject.getInt("distance")
                    // lon and lat arrive as JSON strings and are parsed to Double here.
                    activity.longitude = dataObject.getString("lon").toDouble()
                    activity.latitude = dataObject.getString("lat").toDouble()
                    warning = dataObject.getInt("flag")
                    arr = dataObject.getString("arr")

                    Log.d(TAG, "Parsed values: \ntemp=$temp, \nsound=$sound, \nlight=$light, " + " \nbattery=$battery, " + " \ndistance=$distance, \nlon=${activity.longitude}, \nlat=${activity.latitude}, \nflag=$warning, \narr=$arr")
                    // Only a position above 1 on both axes is converted; otherwise the bd09 fields
                    // are reset to 0.0, which disables the address and map buttons.
                    if (activity.longitude > 1 && activity.latitude > 1) {
                        val coordinateTransform = CoordinateTransform()
                        val wgs84Result = coordinateTransform.ddmmtoddd(activity.longitude, activity.latitude)
                        // The output of ddmmtoddd feeds wgs84ToBd09; index 0 is stored as
                        // longitude and index 1 as latitude.
                        val bd09Result = coordinateTransform.wgs84ToBd09(wgs84Result[0], wgs84Result[1])
                        Log.d(TAG, "转百度坐标系：" + bd09Result.toString())
                        activity.longitudeBd09 = bd09Result[0]
                        activity.latitudeBd09 = bd09Result[1]
                    } else {
                        activity.longitudeBd09 = 0.0
                        activity.latitudeBd09 = 0.0
                    }

                    // Shows the converted position to six decimals, so 0.000000 is shown when
                    // there is no fix.
                    longitudeTextView.text = "经度:" + String.format("%.6f", activity.longitudeBd09)
                    latitudeTextView.text = "纬度:" + String.format("%.6f", activity.latitudeBd09)
                    // Maps millivolts linearly onto 0–100 with integer division: 3750 gives
                    // (3750-3300)/9 = 50, 4200 gives 100, and 3308 gives 0.
                    val batteryPercent = if (battery < 3300) {
                        0
                    } else if (battery > 4200) {
                        100
                    } else {
                        (battery - 3300) / 9
                    }
                    // %3d pads the percent to three columns and %% prints a literal percent sign.
                    batValueTextView.text = String.format("%3d %%", batteryPercent)
                    tempValueTextView.text = temp.toString() + " 度"
                    if ((sound >= 400) && (sound <= 1800)){
                        val soundT = (sound - 400) / 14
                    }
                    // The sound value is shown raw in mV.
                    soundValueTextView.text = sound.toString() + " mV"
                    lightValueTextView.text = light.toString() + " %"
                    // A distance of 0 shows that no position has been obtained instead of "0米".
                    if( distance != 0) {
                        distanceValueTextView.text = distance.toString() + "米"
                    } else{
                        distanceValueTextView.text = "未获取到经纬度"
                    }
                    // The alarm acts only on a change: the flags 0, 2, 2, 0 start the loop at the
                    // first 2, do nothing at the second 2 and pause it at the last 0.
                    if (warning != activity.lastWarning){
                        activity.lastWarning = warning
                        if(warning > 0){
                            textViewWarning.visibility = View.VISIBLE
                            println("play")
                            // Loops until paused, and its stream id is saved for the pause branch.
                            activity.alarmStreamId = soundPool.play(soundId, 1F, 1F, 0, -1, 1F)
                        } else{
                            textViewWarning.visibility = View.INVISIBLE
                            println("pause")
                            soundPool.pause(activity.alarmStreamId)
                        }
                    }
                    // Each of the first four characters of arr colours one label, in the order
                    // sound, battery, temperature and distance: '1' gives red and anything else
                    // black. For example, "1010" turns sound and temperature red.
                    if (arr[0] == '1'){
                        soundTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                    }else{
                        soundTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                    }
                    if (arr[1] == '1'){
                        batTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                    }else{
                        batTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                    }
                    if (arr[2] == '1'){
                        tempTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                    }else{
                        tempTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                    }
                    if (arr[3] == '1'){
                        distanceTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                    }else{
                        distanceTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "JSON parsing error", e)
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {

            }
        })

        val options = MqttConnectOptions()
        options.userName = activity.resources.getString(R.string.mqttUserName)
        // Credentials come from string resources, and the password is passed as a char array as
        // the options require.
        options.password = activity.resources.getString(R.string.mqttPassword).toCharArray()
        try {
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    // 订阅
                    val subTopic = activity.resources.getString(R.string.iotTopic)
                    // Subscribes only after a successful connect, using the default qos of 1.
                    subscribe(subTopic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // A failed first connect is only logged; connectionLost is not called for it,
                    // so no retry happens here.
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 界面销毁时（如旋转屏幕重建）断开MQTT连接并释放报警声音
    override fun onDestroy() {
        // Disconnect is started before the pool is released, so no later message is handled by a
        // live client while the sound is gone.
        disconnect()
        soundPool.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //在 onRequestPermissionsResult 方法中检查申请的权限是否被授予，如果权限已经被授予，则可以执行拨号操作。
        if (requestCode == 1) {
            // An empty grantResults, which happens if the request was cancelled, is treated as a
            // denial, and then no call is made.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_CALL).apply {
                    data = Uri.parse("tel:00000000000")
                }
                startActivity(intent)
            }
        }
    }
}
