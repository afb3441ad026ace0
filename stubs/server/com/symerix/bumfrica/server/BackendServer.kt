// Stand-in for the service's backend, which can't be had here: a small working server on the JDK's
// HttpServer at the address that R.string.url names. POST api/init registers a device (UUID, push
// token, user agent) and issues it a token that stays the same for the same UUID; it answers with the
// result code, the landing URL (the page at /main) and the splash image URL (a PNG at /splash.png).
// A request without a UUID gets a failing result code and a message.
package com.symerix.bumfrica.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class BackendServer(port: Int) {
    data class Device(val uuid: String, val fcmToken: String, val userAgent: String, val token: String)

    val baseUrl = "http://localhost:$port/"
    val devices = ConcurrentHashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/api/init") { ex ->
            val form = String(ex.requestBody.readBytes()).split('&').filter { '=' in it }.associate {
                val (key, value) = it.split('=', limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
            val uuid = form["uuid"]
            val answer = if (uuid.isNullOrEmpty()) {
                mapOf("resultCode" to 400, "message" to "기기 정보(uuid)가 없습니다.")
            } else {
                val token = devices[uuid]?.token ?: UUID.randomUUID().toString()
                devices[uuid] = Device(uuid, form["fcmToken"].orEmpty(), ex.requestHeaders.getFirst("User-Agent").orEmpty(), token)
                mapOf("resultCode" to 200, "token" to token, "landingUrl" to baseUrl + "main", "splashImageUrl" to baseUrl + "splash.png")
            }
            send(ex, "application/json", Gson().toJson(answer).toByteArray())
        }
        server.createContext("/main") { ex ->
            send(ex, "text/html; charset=utf-8", """<!DOCTYPE html><html><body><h1>Bumfrica</h1>
                <button onclick="WMPO.setSwipeRefreshEnabled(false)">당겨서 새로고침 끄기</button>
                <button onclick="WMPO.setSwipeRefreshEnabled(true)">당겨서 새로고침 켜기</button>
                <input type="file" accept="image/*" capture></body></html>""".toByteArray())
        }
        val image = BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xE65100); fillRect(0, 0, 90, 160) }
        val splashPng = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        server.createContext("/splash.png") { ex -> send(ex, "image/png", splashPng) }
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
