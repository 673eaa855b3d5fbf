/*
 * Sends one HTTPS request per call to the fixed server and returns the response body as a
 * JSONObject. A non-null body makes it a JSON POST; otherwise the connection's default method is
 * used. Non-2xx statuses become an IllegalStateException carrying a user-facing message.
 */
package fi.zensavio.metsastaja.koira

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** HTTPS JSON client for the server API. */
object DogApi {
    const val SERVER = "https://api.service.example"

    @Throws(IOException::class, JSONException::class)
    fun request(path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        // Paths outside "/api/" fail with IllegalArgumentException before any connection opens.
        require(path.startsWith("/api/"))
        val connection = URL(SERVER + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // A 3xx reply is not followed, so it lands in the error branch.
            connection.instanceFollowRedirects = false
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing error stream yields empty text.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = if (status == 401) {
                    "Paritus ei ole voimassa. Parita puhelin uudelleen."
                } else {
                    // Empty text becomes "{}" so the status fallback is used; non-JSON text throws
                    // JSONException.
                    JSONObject(text.ifEmpty { "{}" }).optString("detail", "Palvelinyhteys epäonnistui ($status).")
                }
                throw IllegalStateException(message)
            }
            // An empty 2xx body also throws JSONException.
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    fun token(context: Context): String = PrivateSettings(context).get("token")
}
