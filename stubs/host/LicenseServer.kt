/*
 * Stand-in for the licence server: the real one can't be had here. It listens on 127.0.0.1 and
 * refuses every activation with 403 and a JSON message, as the server does for a key it does not
 * accept.
 */
package stubs

import android.content.Context
import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import license.LicenseActivator
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The activation requests' bodies, in order. */
    val requests = mutableListOf<String>()

    init {
        server.createContext("/activate") { exchange ->
            synchronized(requests) { requests += exchange.requestBody.readBytes().decodeToString() }
            val body = """{"message":"License key not accepted."}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Points the app's licence setting at this server. */
    fun serve(context: Context): LicenseServer {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.applicationInfo!!.metaData = Bundle().apply {
            putString(LicenseActivator.SERVER_URL, "http://127.0.0.1:${server.address.port}/activate")
        }
        return this
    }

    override fun close() = server.stop(0)
}
