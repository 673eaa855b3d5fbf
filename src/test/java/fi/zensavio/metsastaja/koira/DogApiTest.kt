/*
 * Tests DogApi.request against a MockWebServer posing as the API host. The server serves HTTPS
 * with a certificate for that host and also acts as the HTTPS proxy named by the system
 * properties. The client therefore sends a CONNECT, gets a tunnel upgraded to TLS and then makes
 * its real request. The dispatcher answers every CONNECT with the tunnel and each other request
 * with the next queued reply. Tests queue replies in the order the requests are made, then read
 * back what the server saw.
 */
package fi.zensavio.metsastaja.koira

import android.content.Context
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection

/** The server's host is reached through an HTTPS proxy on this machine, which is also the server. */
@RunWith(RobolectricTestRunner::class)
class DogApiTest {
    private val server = MockWebServer()
    /**
     * Replies are consumed in FIFO order; `remove()` throws if a test makes more API requests than
     * it queued.
     */
    private val replies = LinkedBlockingQueue<MockResponse>()

    @Before
    fun start() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("api.service.example").build()
        // The second argument makes the server accept proxy CONNECT requests before switching the
        // socket to TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server.dispatcher = object : Dispatcher() {
            // Overriding peek keeps the server ready to answer a CONNECT before any queued reply
            // is consumed.
            override fun peek() = tunnel
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") tunnel else replies.remove()
        }
        server.start()
        // Every HttpsURLConnection in the process trusts this test certificate from here on.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun stop() {
        // Clearing the proxy keeps later tests from routing through a server that has been shut
        // down.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }

    private fun apiRequest(): RecordedRequest {
        // CONNECT requests are skipped, so the loop returns the first request made inside the
        // tunnel.
        while (true) server.takeRequest().let { if (it.method != "CONNECT") return it }
    }

    @Test
    fun postsJsonWithBearerToken() {
        replies.add(MockResponse().setBody("""{"id":7}"""))
        val reply = DogApi.request("/api/dogs", JSONObject().put("name", "Musti"), "abc")
        assertEquals(7, reply.getInt("id"))
        val seen = apiRequest()
        assertEquals("POST /api/dogs HTTP/1.1", seen.requestLine)
        assertEquals("Bearer abc", seen.getHeader("Authorization"))
        assertEquals("application/json", seen.getHeader("Content-Type"))
        assertEquals("Musti", JSONObject(seen.body.readUtf8()).getString("name"))
    }

    @Test
    fun getsWithoutTokenOrBody() {
        replies.add(MockResponse().setBody("""{"dogs":[]}"""))
        assertEquals(0, DogApi.request("/api/dogs").getJSONArray("dogs").length())
        val seen = apiRequest()
        assertEquals("GET /api/dogs HTTP/1.1", seen.requestLine)
        assertNull(seen.getHeader("Authorization"))
    }

    @Test
    fun errorStatusesBecomeMessages() {
        replies.add(MockResponse().setResponseCode(401).setBody("""{"detail":"ignored"}"""))
        replies.add(MockResponse().setResponseCode(404).setBody("""{"detail":"Koiraa ei löydy."}"""))
        replies.add(MockResponse().setResponseCode(500))
        // A 401 gets a fixed pairing message and its body is ignored, a 404 passes its "detail"
        // through, and a bodyless 500 reports the status code.
        val messages = List(3) { assertThrows(IllegalStateException::class.java) { DogApi.request("/api/dogs/1") }.message }
        assertEquals(listOf("Paritus ei ole voimassa. Parita puhelin uudelleen.", "Koiraa ei löydy.",
            "Palvelinyhteys epäonnistui (500)."), messages)
    }

    @Test
    fun pathOutsideApiIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { DogApi.request("/admin") }
        // A request count of zero shows the path is refused before any connection, even a CONNECT.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun tokenComesFromPrivateSettings() {
        val context = RuntimeEnvironment.getApplication()
        // An unset token reads back as an empty string, not null.
        assertEquals("", DogApi.token(context))
        context.getSharedPreferences("private_settings", Context.MODE_PRIVATE).edit().putString("token", "abc").commit()
        assertEquals("abc", DogApi.token(context))
    }
}
