/*
 * Makes the keystore available through a lazy value that startUp forces, so the first start pays
 * for loading or making it and the getters reuse the result. loadOrCreate loads the keystore when
 * both the keystore file and the password file exist and the alias holds a key. Otherwise, or on
 * any read error, it makes a new RSA key, a self-signed certificate for localhost and a random hex
 * password. It then writes both files through temporary files.
 */
package com.renrilin.service.ui.http

import com.google.common.util.concurrent.AbstractIdleService
import com.lorbetec.service.AgentPaths
import com.renrilin.crypto.SecureRandomUtil
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.IUniversalService
import com.renrilin.utils.Base16
import jakarta.inject.Inject
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Holds the UI server's TLS key and its self-signed certificate. They are made once, on the first
 * start, and kept in a JKS keystore file in the agent's conf directory; its random password is kept
 * beside it. A keystore that cannot be read is made anew.
 */
class KeystoreService @Inject constructor(private val agentPaths: AgentPaths) : AbstractIdleService(), IUniversalService {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads run loadOrCreate only
     * once. An exception thrown inside it is not cached, so the next read tries again.
     */
    private val loaded: Pair<KeyStore, String> by lazy { loadOrCreate() }

    /** The keystore, with the key and certificate under the alias [ALIAS]. */
    val keystore: KeyStore get() = loaded.first

    val keystorePassword: String get() = loaded.second

    override fun startUp() {
        // Reading the property is what triggers the load, so a failure here fails the service
        // start.
        loaded
    }

    override fun shutDown() {
    }

    private fun loadOrCreate(): Pair<KeyStore, String> {
        val directory = agentPaths.confDirectory
        agentPaths.ensureDirectory(directory)
        val keystoreFile = directory.resolve(KEYSTORE_FILE)
        val passwordFile = directory.resolve(PASSWORD_FILE)
        // Both files are needed. A keystore without its password file is replaced.
        if (Files.exists(keystoreFile) && Files.exists(passwordFile)) {
            try {
                // Any exception from reading, loading or a wrong password lands in the catch,
                // which falls through to making a new keystore.
                val password = Files.readString(passwordFile).trim()
                val keystore = KeyStore.getInstance(KEYSTORE_TYPE)
                Files.newInputStream(keystoreFile).use { keystore.load(it, password.toCharArray()) }
                if (keystore.isKeyEntry(ALIAS)) {
                    log.info("Loaded the UI certificate from {}", keystoreFile)
                    return keystore to password
                }
                log.warn("No UI key in {}, making a new one", keystoreFile)
            } catch (e: Exception) {
                log.warn("Unable to read the UI keystore {}, making a new one: {}", keystoreFile, e.toString())
            }
        }
        // 16 random bytes in Base16 give a 32-character password.
        val password = Base16().encode(ByteArray(PASSWORD_BYTES).also { SecureRandomUtil.getNewInstance().nextBytes(it) })
        val keystore = create(password)
        // The password is written before the keystore. If the keystore write then fails, the two
        // files do not match, so the next start fails to load them and makes both anew.
        writeAtomically(passwordFile) { Files.writeString(it, password) }
        writeAtomically(keystoreFile) { file -> Files.newOutputStream(file).use { keystore.store(it, password.toCharArray()) } }
        log.info("Made a new UI certificate in {}", keystoreFile)
        return keystore to password
    }

    private fun create(password: String): KeyStore {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_SIZE) }.generateKeyPair()
        val name = X500Name("CN=$HOST_NAME")
        val now = Instant.now()
        val loopbackNames = GeneralNames(arrayOf(
            GeneralName(GeneralName.dNSName, HOST_NAME),
            GeneralName(GeneralName.iPAddress, "127.0.0.1"),
            GeneralName(GeneralName.iPAddress, "::1"),
        ))
        // Validity runs from one day before now to VALIDITY after now. The issuer and subject are
        // the same name, and the certificate is signed with its own private key.
        val holder = JcaX509v3CertificateBuilder(
            name,
            BigInteger(64, SecureRandomUtil.getNewInstance()),
            Date.from(now.minus(Duration.ofDays(1))),
            Date.from(now.plus(VALIDITY)),
            name,
            keyPair.public,
        ).addExtension(Extension.subjectAlternativeName, false, loopbackNames)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(holder)
        return KeyStore.getInstance(KEYSTORE_TYPE).apply {
            // load(null, null) starts an empty keystore. A keystore that was never loaded rejects
            // setKeyEntry.
            load(null, null)
            // The key entry is protected with the same password as the store, and the chain is the
            // one self-signed certificate.
            setKeyEntry(ALIAS, keyPair.private, password.toCharArray(), arrayOf(certificate))
        }
    }

    private fun writeAtomically(target: Path, write: (Path) -> Unit) {
        // The temp file sits beside the target, so the move stays on one file system, which
        // ATOMIC_MOVE needs. A leftover .tmp file is truncated by the write.
        val temp = target.resolveSibling(target.fileName.toString() + ".tmp")
        write(temp)
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /**
         * The alias under which the key and its certificate chain are stored and looked up.
         */
        const val ALIAS = "ui"
        private const val KEYSTORE_FILE = "ui.keystore"
        private const val PASSWORD_FILE = "ui.keystore.password"
        private const val KEYSTORE_TYPE = "JKS"
        private const val HOST_NAME = "localhost"
        private const val KEY_SIZE = 2048
        private const val PASSWORD_BYTES = 16
        private val VALIDITY: Duration = Duration.ofDays(3650)
        private val log = LoggerFactory.getLogger(KeystoreService::class.java, "UI:: ")
    }
}
