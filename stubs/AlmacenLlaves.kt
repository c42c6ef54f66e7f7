/*
 * Stand-in for the Android keystore, which Robolectric lacks (test class path only): a JCA provider
 * named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator, enough for Sesion's
 * MasterKey and EncryptedSharedPreferences. Robolectric registers it before the application starts,
 * through META-INF/services.
 */
package stubs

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
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AlmacenLlaves : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Security.getProvider(NOMBRE) == null) Security.addProvider(Proveedor())
    }

    private class Proveedor : Provider(NOMBRE, "1.0", "Android keystore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NOMBRE, Almacen::class.java.name, null, null) {
                override fun newInstance(parametro: Any?) = Almacen()
            })
            putService(object : Service(this, "KeyGenerator", "AES", Generador::class.java.name, null, null) {
                override fun newInstance(parametro: Any?) = Generador()
            })
        }
    }

    private class Almacen : KeyStoreSpi() {
        /**
         * Returns the stored key object itself, raw bytes included, whereas Android's keystore
         * hands back keys whose material stays inside it.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Any alias, even one not stored, gets the current time, whereas Android's keystore gives
         * the entry's creation date or null.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String) = llaves.containsKey(alias)
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Reads the KeyGenParameterSpec by reflection: each Robolectric sandbox has its own android classes. */
    private class Generador : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(bits: Int, random: SecureRandom?) { this.bits = bits }
        /**
         * Only the alias and the key size are read from the spec. The purposes, block modes and
         * authentication rules that Android's keystore enforces are ignored.
         */
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { llaves[alias] = it }
    }

    companion object {
        private const val NOMBRE = "AndroidKeyStore"
        private val llaves = ConcurrentHashMap<String, Key>()
    }
}
