/*
 * Converts collar positions between forms and returns each as [longitude, latitude]: degree-minute
 * values become decimal degrees, and WGS-84 converts to BD-09 and back. Both map conversions pass
 * through GCJ-02, which wgs84ToGcj02 builds by adding a position-dependent offset. BD-09 then adds
 * a small rotation and scaling about the origin, plus fixed offsets. The way back undoes the BD-09
 * step exactly but the GCJ-02 step only approximately. Only constants are held, so one instance
 * can be shared.
 */
package com.dravovel.smart.collar

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

// 坐标转换：NMEA度分 -> 度，WGS-84 <-> GCJ-02 <-> BD-09
class CoordinateTransform {
    private val xPi = PI * 3000.0 / 180.0
    private val a = 6378245.0
    private val ee = 0.00669342162296594323

    // dddmm.mmmm -> ddd.dddddd，返回[经度, 纬度]
    fun ddmmtoddd(lon: Double, lat: Double): DoubleArray {
        return doubleArrayOf(degrees(lon), degrees(lat))
    }

    fun wgs84ToBd09(lng: Double, lat: Double): DoubleArray {
        val gcj = wgs84ToGcj02(lng, lat)
        val z = sqrt(gcj[0] * gcj[0] + gcj[1] * gcj[1]) + 0.00002 * sin(gcj[1] * xPi)
        val theta = atan2(gcj[1], gcj[0]) + 0.000003 * cos(gcj[0] * xPi)
        return doubleArrayOf(z * cos(theta) + 0.0065, z * sin(theta) + 0.006)
    }

    fun bd09ToWgs84(lng: Double, lat: Double): DoubleArray {
        val x = lng - 0.0065
        val y = lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi)
        val theta = atan2(y, x) - 0.000003 * cos(x * xPi)
        val gcjLng = z * cos(theta)
        val gcjLat = z * sin(theta)
        // GCJ-02 -> WGS-84：用偏移量反推
        val shifted = wgs84ToGcj02(gcjLng, gcjLat)
        // The GCJ-02 offset is taken at the GCJ-02 point as if it were the WGS-84 one, so the
        // result is gcj - (f(gcj) - gcj); in the tests a round trip lands within 5e-5 degrees.
        return doubleArrayOf(gcjLng * 2 - shifted[0], gcjLat * 2 - shifted[1])
    }

    /**
     * Splits ddmm.mmmm at the hundreds: 11623.4567 gives 116 degrees plus 23.4567 / 60 = 0.390945,
     * so 116.390945.
     */
    private fun degrees(ddmm: Double): Double {
        val deg = floor(ddmm / 100)
        return deg + (ddmm - deg * 100) / 60
    }

    private fun wgs84ToGcj02(lng: Double, lat: Double): DoubleArray {
        val x = lng - 105.0
        val y = lat - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        dLat += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        dLat += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        dLat += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        dLng += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        dLng += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        dLng += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        val magic = 1 - ee * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (a / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(lng + dLng, lat + dLat)
    }
}
