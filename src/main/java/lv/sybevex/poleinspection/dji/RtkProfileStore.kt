/*
 * Keeps one RTK network profile per aircraft serial in private shared preferences, encrypted with
 * an AES-GCM key held in the Android keystore. save validates the profile, encrypts its JSON with
 * the normalized serial as associated data, and stores a version byte, an IV length byte, the IV
 * and the ciphertext as Base64 under a key derived from the serial's SHA-256. load reverses this
 * and returns null for any missing, malformed or undecryptable record instead of throwing. Every
 * public method normalizes the serial first, so one aircraft maps to one entry regardless of case
 * or surrounding spaces.
 */
package lv.sybevex.poleinspection.dji

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class RtkProfileStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(aircraftSerialNumber: String): RtkNetworkProfile? {
        // The same normalized form is bound as associated data, so a record only decrypts for the
        // exact serial it was saved under.
        val serialNumber = normalizeSerial(aircraftSerialNumber)
        if (serialNumber.isBlank()) return null

        val encoded = preferences.getString(profilePreferenceKey(serialNumber), null) ?: return null

        return runCatching {
            val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
            // The header is the version byte plus the IV length byte, so a record of two bytes or
            // fewer holds no IV or ciphertext.
            if (encrypted.size <= HEADER_SIZE_BYTES) return@runCatching null
            if (encrypted[0].toInt() != STORAGE_VERSION) return@runCatching null

            val ivLength = encrypted[1].toInt() and 0xFF
            // The length byte is read unsigned, and values outside 12..32 are treated as a corrupt
            // record.
            if (ivLength !in 12..32) return@runCatching null
            // At least one ciphertext byte must follow the IV; with a 12-byte IV the record needs
            // more than 14 bytes.
            if (encrypted.size <= HEADER_SIZE_BYTES + ivLength) return@runCatching null

            val iv = encrypted.copyOfRange(HEADER_SIZE_BYTES, HEADER_SIZE_BYTES + ivLength)
            val ciphertext = encrypted.copyOfRange(HEADER_SIZE_BYTES + ivLength, encrypted.size)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            // A record copied under another serial's preference key fails the GCM tag check, and
            // load then returns null.
            cipher.updateAAD(serialNumber.toByteArray(StandardCharsets.UTF_8))

            val payload = JSONObject(String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8))
            // Records without this field count as format 1.
            val profileFormatVersion = payload.optInt(JSON_PROFILE_FORMAT_VERSION, 1)
            // Server address and port always come from defaults, not from the stored JSON, and a
            // profile that fails validation yields null.
            RtkNetworkProfile(
                serverAddress = RtkNetworkDefaults.SERVER_ADDRESS,
                port = RtkNetworkDefaults.PORT,
                userName = payload.optString(JSON_USER_NAME),
                password = payload.optString(JSON_PASSWORD),
                mountPoint = if (profileFormatVersion >= CURRENT_PROFILE_FORMAT_VERSION) {
                    // Only format 2 or later records carry a stored mount point; older ones fall
                    // back to the default.
                    RtkNetworkDefaults.normalizeMountPoint(
                        payload.optString(JSON_MOUNT_POINT, RtkNetworkDefaults.DEFAULT_MOUNT_POINT),
                    )
                } else {
                    RtkNetworkDefaults.DEFAULT_MOUNT_POINT
                },
            ).validate().getOrNull()
        }.getOrNull()
    }

    /**
     * Failures from a blank serial, an invalid profile, the cipher or a failed commit come back as
     * a failed Result, not as an exception.
     */
    fun save(aircraftSerialNumber: String, profile: RtkNetworkProfile): Result<RtkProfileSummary> = runCatching {
        val serialNumber = normalizeSerial(aircraftSerialNumber)
        check(serialNumber.isNotBlank()) { "Drona Flight Controller seriālais numurs nav pieejams" }

        val validProfile = profile.validate().getOrThrow()
        val payload = JSONObject()
            .put(JSON_PROFILE_FORMAT_VERSION, CURRENT_PROFILE_FORMAT_VERSION)
            .put(JSON_USER_NAME, validProfile.userName)
            .put(JSON_PASSWORD, validProfile.password)
            .put(JSON_MOUNT_POINT, validProfile.mountPoint)

        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // No IV is passed: the key requires randomized encryption, so the cipher creates a fresh
        // IV, which is read back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        cipher.updateAAD(serialNumber.toByteArray(StandardCharsets.UTF_8))
        val ciphertext = cipher.doFinal(payload.toString().toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv

        // With a 12-byte IV and 40 bytes of ciphertext plus tag, the record is 2 + 12 + 40 = 54
        // bytes.
        val encrypted = ByteArray(HEADER_SIZE_BYTES + iv.size + ciphertext.size)
        encrypted[0] = STORAGE_VERSION.toByte()
        encrypted[1] = iv.size.toByte()
        System.arraycopy(iv, 0, encrypted, HEADER_SIZE_BYTES, iv.size)
        System.arraycopy(ciphertext, 0, encrypted, HEADER_SIZE_BYTES + iv.size, ciphertext.size)

        val encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        // commit writes synchronously and returns false on failure, which check turns into a
        // failed Result.
        check(preferences.edit().putString(profilePreferenceKey(serialNumber), encoded).commit()) {
            "RTK profilu neizdevās saglabāt pults privātajā glabātuvē"
        }

        summary(serialNumber, validProfile)
    }

    fun delete(aircraftSerialNumber: String): Result<Unit> = runCatching {
        val serialNumber = normalizeSerial(aircraftSerialNumber)
        check(serialNumber.isNotBlank()) { "Drona seriālais numurs nav pieejams" }
        check(preferences.edit().remove(profilePreferenceKey(serialNumber)).commit()) {
            "RTK profilu neizdevās izdzēst"
        }
    }

    fun summary(aircraftSerialNumber: String): RtkProfileSummary? {
        val serialNumber = normalizeSerial(aircraftSerialNumber)
        return load(serialNumber)?.let { summary(serialNumber, it) }
    }

    /**
     * Only whether the password is non-blank reaches the summary, never the password itself.
     */
    private fun summary(serialNumber: String, profile: RtkNetworkProfile) = RtkProfileSummary(
        aircraftSerialNumber = serialNumber,
        serverAddress = profile.serverAddress,
        port = profile.port,
        userName = profile.userName,
        mountPoint = profile.mountPoint,
        hasPassword = profile.password.isNotBlank(),
    )

    /**
     * Synchronized on this store instance, so concurrent first calls through it don't each
     * generate a key under the alias.
     */
    @Synchronized
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // The key is created once under KEY_ALIAS and reused; if it is lost, every stored record
        // fails decryption and load returns null.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val parameters = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        keyGenerator.init(parameters)
        return keyGenerator.generateKey()
    }

    /**
     * The preference name is the prefix plus 64 lowercase hex characters, so the serial itself
     * never appears in preference names.
     */
    private fun profilePreferenceKey(serialNumber: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(serialNumber.toByteArray(StandardCharsets.UTF_8))
        val hash = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
        return PROFILE_KEY_PREFIX + hash
    }

    /**
     * Locale.US keeps upper-casing independent of the device locale.
     */
    private fun normalizeSerial(value: String): String = value.trim().uppercase(Locale.US)

    companion object {
        private const val PREFERENCES_NAME = "poleinspection_secure_rtk_profiles_v1"
        private const val PROFILE_KEY_PREFIX = "rtk_profile_"
        private const val KEY_ALIAS = "lv.sybevex.poleinspection.rtk_profile_aes_v1"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val HEADER_SIZE_BYTES = 2
        // STORAGE_VERSION versions the binary layout, while CURRENT_PROFILE_FORMAT_VERSION
        // versions the JSON content.
        private const val STORAGE_VERSION = 1
        private const val GCM_TAG_LENGTH_BITS = 128

        private const val CURRENT_PROFILE_FORMAT_VERSION = 2
        private const val JSON_PROFILE_FORMAT_VERSION = "profile_format_version"
        private const val JSON_USER_NAME = "user_name"
        private const val JSON_PASSWORD = "password"
        private const val JSON_MOUNT_POINT = "mount_point"
    }
}
