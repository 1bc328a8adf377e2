// Stand-in for the merchant's key server (payments.example, which can't be had here): an HTTPS
// server on 127.0.0.1:443 that answers POST /pg/android_response_handler/GetRSA.php with the Base64
// X.509 public key of an RSA key pair it makes itself, and keeps the private key so that enc_val
// can be decrypted as the gateway would. An order_id that is empty or "null" gets an "!ERROR!"
// body; emptyAnswer makes it answer an empty body instead. Its certificate is the build's
// target/keyserver.p12, which the JVM also trusts (see surefire's argLine).
package keyserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class KeyServer(private val emptyAnswer: Boolean = false) : AutoCloseable {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    var lastOrderId: String? = null

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/pg/android_response_handler/GetRSA.php") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            lastOrderId = form["order_id"]
            val body = when {
                emptyAnswer -> ""
                lastOrderId.isNullOrEmpty() || lastOrderId == "null" -> "!ERROR!\nInvalid order id.\nPlease try again."
                else -> Base64.getEncoder().encodeToString(keyPair.public.encoded)
            }.toByteArray()
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun decrypt(encVal: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
        return String(cipher.doFinal(Base64.getDecoder().decode(encVal)))
    }

    override fun close() = server.stop(0)
}
