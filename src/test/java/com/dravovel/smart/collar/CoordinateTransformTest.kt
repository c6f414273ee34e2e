/*
 * Pins CoordinateTransform to fixed numbers: the degree-minute split and WGS-84 to BD-09 in both
 * directions, allowing the approximate way back a 5e-5 degree error.
 */
package com.dravovel.smart.collar

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateTransformTest {
    private val transform = CoordinateTransform()

    @Test
    fun degreesAndMinutesBecomeDegrees() {
        assertArrayEquals(doubleArrayOf(116.390945, 39.90205667), transform.ddmmtoddd(11623.4567, 3954.1234), 1e-8)
    }

    // Worked values: WGS-84 (116.404, 39.915) is GCJ-02 (116.41024449916938, 39.91640428150164),
    // which is BD-09 (116.41662724378733, 39.922699552216216).
    @Test
    fun wgs84AndBd09ConvertBothWays() {
        assertArrayEquals(doubleArrayOf(116.41662724378733, 39.922699552216216), transform.wgs84ToBd09(116.404, 39.915), 1e-9)
        // The BD-09 input read as a starting point: this is the fence position that the settings
        // screen test expects to be sent.
        assertArrayEquals(doubleArrayOf(116.3913837, 39.9072532), transform.bd09ToWgs84(116.404, 39.915), 1e-7)
        val back = transform.bd09ToWgs84(116.41662724378733, 39.922699552216216)
        // within about 5 m
        assertEquals(116.404, back[0], 5e-5)
        assertEquals(39.915, back[1], 5e-5)
    }
}
