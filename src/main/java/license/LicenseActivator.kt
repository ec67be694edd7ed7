package license

import android.content.Context
import android.content.pm.PackageManager
import app.net.intercept.ContentDecodingInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Activates a licence key with the licence server, whose address is the app's meta-data
 * SERVER_URL. The callback gets the reply's code and body, or the error, on OkHttp's thread.
 */
class LicenseActivator {
    fun activate(context: Context, licenseKey: String, callback: (Int?, String?, Throwable?) -> Unit) {
        val url = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(SERVER_URL)
            ?: return callback(null, null, IllegalStateException("No licence server set in the meta-data $SERVER_URL"))
        val body = JSONObject().put("licenseKey", licenseKey).put("packageName", context.packageName).toString()
        val request = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback(null, null, e)

            override fun onResponse(call: Call, response: Response) = response.use {
                callback(it.code, it.body?.string(), null)
            }
        })
    }

    companion object {
        const val SERVER_URL = "br.com.dalterio.sdk.LICENSE_SERVER_URL"

        private val client = OkHttpClient.Builder().addInterceptor(ContentDecodingInterceptor.instance).build()
    }
}
