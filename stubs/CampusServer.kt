/*
 * Stand-in for the campus servers that can't be reached here (the campus app service, the academic
 * system, the card service, the campus network portal and the release API). It runs on loopback
 * behind a small proxy front: the app's JVM gets http(s).proxyHost/proxyPort pointing here and a
 * trust store holding stubs/campus.p12, so the app's own URLs reach it unchanged. CONNECT
 * tunnels go to the HTTPS listener, plain proxy requests to the HTTP one; each request is routed
 * by host to one of the service objects beside this file. Answers are computed from
 * campus-data.json and from what the request carries.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object CampusServer {
    /** The proxy front's port: the build reserves a free one and hands it in as stub.port. */
    val PORT = System.getProperty("stub.port")?.toIntOrNull() ?: 18443
    private val root = File(System.getProperty("stubs.dir") ?: "stubs")

    /** The server's data, loaded once; the services change it as requests come in. */
    val data: JSONObject by lazy { JSONObject(File(root, "campus-data.json").readText()) }

    /** The requests seen, newest last, as "METHOD url", so a run can tell where the app went. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @Volatile private var started = false

    /** Starts the server once per JVM; later calls return at once. */
    @Synchronized
    fun start() {
        if (started) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(root, "campus.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val lo = InetAddress.getLoopbackAddress()
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0)
        val https = HttpsServer.create(InetSocketAddress(lo, 0), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        for (s in listOf(http, https)) {
            s.createContext("/") { ex -> handle(ex) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            s.start()
        }
        val front = ServerSocket(PORT, 50, lo)
        daemon {
            while (true) {
                val c = front.accept()
                daemon { tunnel(c, http.address.port, https.address.port) }
            }
        }
        started = true
    }

    private fun handle(ex: HttpExchange) {
        val req = Request(ex)
        requests += "${ex.requestMethod} ${req.url}"
        try {
            val host = req.host
            when {
                host == "service.m.dlut.edu.cn" -> WhistleService.handle(req)
                host == "jxgl.dlut.edu.cn" -> AcademicSystem.handle(req)
                host.endsWith(".m.dlut.edu.cn") -> CardService.handle(req)
                host.startsWith("172.20.30.1") -> NetworkPortal.handle(req)
                host.contains("github") || host.contains("gh") -> ReleaseApi.handle(req)
                else -> req.reply(404, "no such host here: $host")
            }
        } catch (e: Exception) {
            req.reply(500, e.toString())
        }
    }

    private fun tunnel(c: Socket, httpPort: Int, httpsPort: Int) {
        val input = c.getInputStream()
        val first = line(input)
        val lo = InetAddress.getLoopbackAddress()
        val s: Socket
        if (first.startsWith("CONNECT ")) {
            while (line(input).isNotEmpty()) { }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            s = Socket(lo, httpsPort)
        } else {
            s = Socket(lo, httpPort)
            s.getOutputStream().write("$first\r\n".toByteArray(Charsets.ISO_8859_1))
        }
        daemon { c.use { s.use { s.getInputStream().transferTo(c.getOutputStream()) } } }
        c.use { s.use { input.transferTo(s.getOutputStream()) } }
    }

    // Byte by byte and unbuffered, so that nothing after the request line is swallowed.
    private fun line(input: InputStream): String {
        val b = StringBuilder()
        while (true) {
            val ch = input.read()
            if (ch < 0) throw EOFException()
            if (ch == '\n'.code) return b.toString()
            if (ch != '\r'.code) b.append(ch.toChar())
        }
    }

    private fun daemon(body: () -> Unit) {
        Thread { runCatching(body) }.apply { isDaemon = true }.start()
    }
}

/** One request as the services read it: its URL parts, its form or query parameters, its cookies. */
class Request(val ex: HttpExchange) {
    val host: String = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val path: String = ex.requestURI.rawPath
    val url: String = (if (ex is HttpsExchange) "https://" else "http://") + ex.requestHeaders.getFirst("Host") +
        path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
    val body: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    /** Query parameters, then form parameters of the body (the body wins). */
    val params: Map<String, String> = parse(ex.requestURI.rawQuery) +
        (if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")) emptyMap() else parse(body))

    val cookies: Map<String, String> = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }
        .mapNotNull { c -> c.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
        .toMap()

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun reply(code: Int, text: String, type: String = "text/plain; charset=utf-8", headers: Map<String, String> = emptyMap()) =
        reply(code, text.toByteArray(Charsets.UTF_8), type, headers)

    fun reply(code: Int, bytes: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    fun json(obj: JSONObject, code: Int = 200) = reply(code, obj.toString(), "application/json; charset=utf-8")

    private companion object {
        fun parse(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotBlank() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }
}
