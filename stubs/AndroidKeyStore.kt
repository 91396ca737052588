// Stands in for the device's "AndroidKeyStore" JCA provider: an in-memory KeyStore and an AES
// KeyGenerator that keeps each key under its KeyGenParameterSpec alias.
package unnamed

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

private val storedKeys = ConcurrentHashMap<String, Key>()

fun installAndroidKeyStore() {
    if (Security.getProvider("AndroidKeyStore") == null) {
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "In-memory key store") {
            init {
                put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
                put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
            }
        })
    }
}

class MemoryKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
    override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = storedKeys.containsKey(alias)
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(storedKeys.keys)
    override fun engineSize() = storedKeys.size
    override fun engineDeleteEntry(alias: String) {
        storedKeys.remove(alias)
    }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        storedKeys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) {}
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Only the alias is read; the Android keystore also enforces the spec's purposes, block
        // modes and paddings.
        alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun engineGenerateKey(): SecretKey {
        // Keys sit as raw bytes in memory for this process only, so getEncoded returns them;
        // Android keystore keys survive restarts and give null.
        val key = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "AES")
        alias?.let { storedKeys[it] = key }
        return key
    }
}
