/*
 * Sends real calls through an OkHttpClient with ContentDecodingInterceptor to a local
 * MockWebServer and checks when responses are decoded. Without a caller Accept-Encoding, the
 * interceptor asks for br,gzip, decodes a single br or gzip coding in any letter case, and drops
 * the encoding and length headers. A caller's own Accept-Encoding, a list of codings, or a HEAD
 * reply leaves the response exactly as sent.
 */
package app.net

import app.net.intercept.ContentDecodingInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ContentDecodingInterceptorTest {
    /**
     * A new server starts with every test instance, and stop() shuts it down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val client = OkHttpClient.Builder().addInterceptor(ContentDecodingInterceptor.instance).build()

    // "decoded by brotli", as the brotli tool writes it
    private val brotli = "0f08806465636f6465642062792062726f746c6903".chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @After
    fun stop() = server.shutdown()

    /**
     * With a null coding, the reply carries no Content-Encoding header.
     */
    private fun reply(body: ByteArray, coding: String?) = server.enqueue(MockResponse().setBody(Buffer().write(body)).apply {
        if (coding != null) setHeader("Content-Encoding", coding)
    })

    private fun get(builder: Request.Builder = Request.Builder()) = client.newCall(builder.url(server.url("/")).build()).execute()

    @Test
    fun brotliBodyIsDecodedAndItsHeadersDropped() {
        // Upper-case BR is still recognised.
        reply(brotli, "BR")
        val response = get()

        assertEquals("decoded by brotli", response.body!!.string())
        assertNull(response.header("Content-Encoding"))
        assertNull(response.header("Content-Length"))
        // The request set no Accept-Encoding, so this header was added by the interceptor.
        assertEquals("br,gzip", server.takeRequest().getHeader("Accept-Encoding"))
    }

    @Test
    fun gzipBodyIsDecoded() {
        val zipped = Buffer()
        GzipSink(zipped).buffer().use { it.writeUtf8("decoded by gzip") }
        reply(zipped.readByteArray(), "gzip")

        assertEquals("decoded by gzip", get().body!!.string())
    }

    @Test
    fun callerAcceptEncodingGetsTheBodyUntouched() {
        reply(brotli, "br")
        val response = get(Request.Builder().header("Accept-Encoding", "br"))

        // When the caller set Accept-Encoding, the raw brotli bytes and the header come back as
        // sent.
        assertArrayEquals(brotli, response.body!!.bytes())
        assertEquals("br", response.header("Content-Encoding"))
    }

    @Test
    fun unknownOrListedCodingsStayEncoded() {
        reply(brotli, "br, gzip")
        // A comma list of codings is not split, so nothing is decoded.
        assertArrayEquals(brotli, get().body!!.bytes())
    }

    @Test
    fun headReplyPassesAsItIs() {
        reply(brotli, "br")
        val head = get(Request.Builder().head())
        assertEquals("br", head.header("Content-Encoding"))
        // A HEAD reply has no body to decode, and its Content-Encoding header stays.
        assertEquals(0, head.body!!.bytes().size)
    }
}
