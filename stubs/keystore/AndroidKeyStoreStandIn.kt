// Stand-in for Android's keystore provider "AndroidKeyStore", which Robolectric does not provide.
// Test class path only: AES keys are generated from a KeyGenParameterSpec and kept in memory under
// their alias (never in hardware, never on disk). Written from what dji/RtkProfileStore calls.
package lv.sybevex.poleinspection.keystore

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Installs the provider once per class loader: each Robolectric sandbox loads its own copy of
     * these classes and of KeyGenParameterSpec, so a provider from another sandbox is replaced.
     */
    @JvmStatic
    fun install() {
        if (Security.getProvider(PROVIDER_NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(PROVIDER_NAME)
        Security.addProvider(StandInProvider())
    }
}

internal class StandInProvider : Provider(AndroidKeyStoreStandIn.PROVIDER_NAME, "1.0", "Stand-in for Android's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Like Android's, the key is bound to an alias, so a KeyGenParameterSpec is required.
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
        val parameters = checkNotNull(spec) { "not initialized" }
        // Android's default AES size is 256 bits; keySize is -1 when the spec leaves it open.
        val bits = parameters.keySize.takeIf { it > 0 } ?: 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        AndroidKeyStoreStandIn.keys[parameters.keystoreAlias] = key
        return key
    }
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by the KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by the KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("no certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("kept in memory only")
}
