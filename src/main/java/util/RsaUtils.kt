package util

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaUtils {
    // key is the Base64 text of an X.509 RSA public key; the result is the Base64 cipher text.
    fun encrypt(plainText: String, key: String): String {
        val keySpec = X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))
        // PKCS1 padding caps plain text at the key's byte length minus 11: 245 bytes for a
        // 2048-bit key.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(keySpec))
        return Base64.encodeToString(cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
