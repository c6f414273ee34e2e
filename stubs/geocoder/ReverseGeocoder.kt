// Stand-in for the map provider's reverse-geocoder web service (not reachable from these
// machines): answers GET <path>?location=lat,lng&get_poi=1 in that service's JSON shape, with the
// points of a small table that lie within 1 km of the asked location, nearest first.
package geocoder

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Poi(val title: String, val address: String, val lng: Double, val lat: Double)

// BD-09 positions
val pois = listOf(
    Poi("天安门", "北京市东城区东长安街", 116.403963, 39.915119),
    Poi("王府井", "北京市东城区王府井大街", 116.417854, 39.914101),
    Poi("北京站", "北京市东城区毛家湾胡同甲13号", 116.433839, 39.909946),
    Poi("人民广场", "上海市黄浦区人民大道", 121.482307, 31.237016),
)

fun distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double {
    val rad = PI / 180
    val h = sin((lat2 - lat1) * rad / 2).let { it * it } +
        cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).let { it * it }
    return 2 * 6371000 * asin(sqrt(h))
}

fun answer(query: String): JSONObject {
    val params = query.split("&").associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
    val location = params["location"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
    if (location == null || location.size != 2) return JSONObject().put("status", 310).put("message", "请求参数信息有误")
    val (lat, lng) = location
    if (lat < -90 || lat > 90) return JSONObject().put("status", 348).put("message", "参数错误")
    val near = pois.map { it to distance(lng, lat, it.lng, it.lat) }.filter { it.second <= 1000 }.sortedBy { it.second }
    val found = JSONArray(near.map { (poi, _) -> JSONObject().put("title", poi.title).put("address", poi.address) })
    return JSONObject().put("status", 0).put("message", "query ok")
        .put("result", JSONObject().put("poi_count", near.size).put("pois", found))
}

// Serves on the host, port and path of the given URL (the app's geocoderUrl setting).
fun start(url: String): HttpServer {
    val address = URL(url)
    val server = HttpServer.create(InetSocketAddress(address.host, address.port), 0)
    server.createContext(address.path) { exchange ->
        val body = answer(exchange.requestURI.rawQuery ?: "").toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}
