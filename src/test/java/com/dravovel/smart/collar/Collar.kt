package com.dravovel.smart.collar

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.URI
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// A real MQTT broker (embedded Moquette) on the app's mqttServer setting, with a client that sends
// telemetry on iotTopic and collects what arrives on cmdTopic.
class Broker : ExternalResource() {
    private val app = RuntimeEnvironment.getApplication()
    val server = Server()
    private lateinit var client: MqttClient
    private val commands = LinkedBlockingQueue<String>()

    override fun before() {
        val uri = URI(app.getString(R.string.mqttServer))
        server.startServer(MemoryConfig(Properties().apply {
            put("host", uri.host); put("port", uri.port.toString()); put("allow_anonymous", "true")
            put("telemetry_enabled", "false"); put("persistence_enabled", "false"); put("netty.epoll", "false")
            put("websocket_port", "disabled")
        }))
        client = MqttClient(uri.toString(), "collar-test", MemoryPersistence())
        client.connect()
        client.subscribe(app.getString(R.string.cmdTopic)) { _, message -> commands.add(String(message.payload)) }
    }

    override fun after() {
        // MQTT does not acknowledge DISCONNECT: when the broker closes the socket first, Paho reports
        // a lost connection here, which must not fail the test or leave the port bound.
        runCatching { client.disconnect() }
        server.stopServer()
    }

    // Retained, so that an app that subscribes later still gets it.
    fun telemetry(json: String) = client.publish(app.getString(R.string.iotTopic), json.toByteArray(), 1, true)

    fun command(seconds: Long = 5): String? {
        idle()
        return commands.poll(seconds, TimeUnit.SECONDS)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs what other threads post to the main looper until the condition holds.
fun idleUntil(condition: () -> Boolean) {
    repeat(400) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun telemetry(lon: String = "11623.4567", lat: String = "3954.1234", battery: Int = 3900, distance: Int = 120, flag: Int = 1, arr: String = "1010") =
    """{"id":"collar1","data":{"temp":38.5,"sound":900,"light":40,"battery":$battery,"distance":$distance,"lon":"$lon","lat":"$lat","flag":$flag,"arr":"$arr"}}"""

// Starts the app's launcher screen and waits until the telemetry sent through the broker shows.
fun startMain(broker: Broker, json: String = telemetry()): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    broker.telemetry(json)
    idleUntil { activity.text(R.id.displayText) == json }
    return activity
}
