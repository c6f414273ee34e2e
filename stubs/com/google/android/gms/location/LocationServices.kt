// Stand-in for Google Play services' LocationServices (the device's location service, which
// these machines lack): hands out a client that reads Android's own LocationManager.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
