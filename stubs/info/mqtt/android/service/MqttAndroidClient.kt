// Stand-in for the Android MQTT service library's MqttAndroidClient (not served by any registry
// here): only the members the app calls. It hands on to Paho's MqttAsyncClient and, as the service
// client does, delivers every callback and action listener on Android's main thread.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * context and ack are not used here. Paho acknowledges every message itself, whereas the library
 * with MANUAL_ACK waits for the app to acknowledge each one, and nothing runs in an Android
 * service.
 */
class MqttAndroidClient(context: Context, serverURI: String, clientId: String, ack: Ack) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val main = Handler(Looper.getMainLooper())

    fun setCallback(callback: MqttCallback) {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                main.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                main.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                main.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, onMain(listener))

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, onMain(listener))

    fun unsubscribe(topic: String, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.unsubscribe(topic, userContext, onMain(listener))

    fun disconnect(userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.disconnect(userContext, onMain(listener))

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener?): IMqttDeliveryToken =
        client.publish(topic, message, userContext, onMain(listener))

    private fun onMain(listener: IMqttActionListener?) = listener?.let {
        object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                main.post { it.onSuccess(asyncActionToken) }
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                main.post { it.onFailure(asyncActionToken, exception) }
            }
        }
    }
}
