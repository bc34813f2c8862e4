// Stand-in for the servers that the app and the SDK call: the CRM, Iris, push-api and the audience
// server. One HTTPS server on 127.0.0.1:443, reached through stubs/hosts.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StubServer {
    class Device(var token: String, var userID: Int = 0)

    val devices = ConcurrentHashMap<String, Device>()
    private val users = ConcurrentHashMap<String, Int>() // user token -> userID
    val reads = CopyOnWriteArrayList<String>() // messageIDs read
    private val gson = Gson()
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val cert = HeldCertificate.Builder().signedBy(root).apply {
            File(System.getProperty("jdk.net.hosts.file")).readLines().last().split(" ").drop(1).forEach { addSubjectAlternativeName(it) }
        }.build()
        // The JVM's trust store, set before any client exists
        val trustStore = File.createTempFile("stubs", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("root", root.certificate)
            trustStore.outputStream().use { store(it, "stubs".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubs")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    private fun json(value: Any) = MockResponse(code = 200, body = gson.toJson(value))

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.pathSegments.filter { it.isNotEmpty() }
        val body = request.body?.utf8()?.let { gson.fromJson(it, JsonObject::class.java) }
        val bearer = request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val route = request.url.host + " " + request.method + " " + path.take(5).joinToString("/")
        return when {
            // .../settings/{platform}/{site}/{version}
            route == "iris-api.publisher.example GET api/v1/iris/app/settings" && path.size == 8 ->
                json(mapOf("appUrl" to "https://${path[6]}/"))
            route == "push-api.publisher.example POST api/v1/message/read" -> {
                reads.add(body!!["messageID"].asString)
                json("read")
            }
            route == "crm-api.publisher.example POST api/v1/devices" -> {
                val identifier = UUID.randomUUID().toString()
                devices[identifier] = Device(body!!["token"].asString)
                device(identifier)
            }
            route.startsWith("crm-api.publisher.example PUT api/v1/devices/") -> {
                val device = devices[path[3]] ?: return MockResponse(code = 404)
                when (path.getOrNull(4)) {
                    null -> device.token = body!!["token"].asString
                    "login" -> device.userID = users.getOrPut(bearer ?: return MockResponse(code = 401)) { users.size + 1 }
                    "logout" -> device.userID = 0
                    else -> return MockResponse(code = 404)
                }
                device(path[3])
            }
            route == "api.garleren.io POST audience" -> {
                if (bearer.isNullOrEmpty()) return MockResponse(code = 401)
                // Tags from what the SDK tells of the device and its coordinates
                val tags = mutableMapOf("device" to listOf(body!!["deviceName"].asString))
                if (body.has("lat")) tags["location"] = listOf("${body["lat"]},${body["lon"]}")
                json(mapOf("mapping" to tags, "serviceUrl" to "https://${request.url.host}"))
            }
            else -> MockResponse(code = 404)
        }
    }

    private fun device(identifier: String) =
        json(mapOf("identifier" to identifier, "userID" to devices[identifier]!!.userID))
}
