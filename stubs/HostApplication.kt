/*
 * STAND-IN for the part of Android that starts an app's process: Robolectric creates the
 * Application but not the content providers that the manifest declares (androidx.startup's, which
 * initialises WorkManager, and Firebase's). This application class, named in
 * robolectric.properties, installs them before onCreate the way the system does, highest
 * initOrder first.
 *
 * It also stands in for Android's HttpURLConnection where the JDK's, which Robolectric runs the
 * app on, behaves otherwise: in fixed-length streaming mode the JDK drops the body of a 401 answer
 * (Android's keeps it, and Registrar reads need2fa from it), so https connections send their body
 * buffered instead.
 *
 * runStartedServices() runs the services the app started, as Android would (Robolectric only
 * records the start): one instance per service, each start handed to onStartCommand in order.
 */
package nl.lorritec.stubs

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLStreamHandler
import java.net.UnknownHostException

class HostApplication : Application() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        super.onCreate()
    }

    private class BufferedConnection(url: URL, val inner: HttpURLConnection) : HttpURLConnection(url) {
        override fun setRequestMethod(method: String) { inner.requestMethod = method }
        override fun getRequestMethod(): String = inner.requestMethod
        override fun setRequestProperty(key: String, value: String?) = inner.setRequestProperty(key, value)
        override fun setConnectTimeout(timeout: Int) { inner.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { inner.readTimeout = timeout }
        override fun setDoOutput(on: Boolean) { inner.doOutput = on }
        override fun setFixedLengthStreamingMode(contentLength: Int) {}
        override fun setFixedLengthStreamingMode(contentLength: Long) {}
        override fun getOutputStream() = inner.outputStream
        override fun getResponseCode() = inner.responseCode
        override fun getInputStream() = inner.inputStream
        override fun getErrorStream() = inner.errorStream
        override fun getHeaderField(name: String?) = inner.getHeaderField(name)
        override fun connect() = inner.connect()
        override fun disconnect() = inner.disconnect()
        override fun usingProxy() = inner.usingProxy()
    }

    companion object {
        fun runStartedServices(): List<Service> {
            val app = RuntimeEnvironment.getApplication()
            val running = mutableMapOf<String, ServiceController<out Service>>()
            var startId = 0
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val c = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                c.withIntent(intent).startCommand(0, ++startId)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return running.values.map { it.get() }
        }

        init {
            // URLs made from this one keep the JDK's own https handler.
            val jdk = URL("https://localhost/")
            // Once per JVM: a later Robolectric sandbox finds it set already.
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            BufferedConnection(u, URL(jdk, u.toString()).openConnection() as HttpURLConnection)
                        override fun openConnection(u: URL, p: Proxy) = openConnection(u)
                    }
                }
            }
        }
    }
}
