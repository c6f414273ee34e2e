// Stand-in for the Android MQTT service library's Ack (not served by any registry here).
package info.mqtt.android.service

enum class Ack { AUTO_ACK, MANUAL_ACK }
