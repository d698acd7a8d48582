/*
 * downloadPatch takes the single download slot, queues the work on one daemon thread and returns.
 * The stopped flag frees the slot again when that work ends, however it ends. download streams the
 * body into a .part file, verifies its SHA-256 and only then renames it to the .patch name, so a
 * patch this code writes always matched its digest. Other threads read the outcome through
 * volatile fields.
 */
package com.ixlatra.service.upgrade

import com.lorbetec.service.AgentPaths
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads an upgrade patch into the upgrade directory on a thread of its own, checks its SHA-256 digest and the
 * free disk space, and records the result: [getLastDownloadResult], and the failure reason in
 * [UpgradeStateRepository] for the next upgrade check.
 */
@Singleton
class DownloadManager @Inject constructor(
    private val agentPaths: AgentPaths,
    private val fileUtilityService: AgentFileUtilityService,
    private val upgradeStateRepository: UpgradeStateRepository,
) {
    /**
     * One thread runs downloads in turn. As a daemon, it does not keep the JVM alive while a
     * download hangs.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "UpgradeDownload").apply { isDaemon = true }
    }
    /**
     * Only connecting is bounded, by 30 seconds; no request timeout is set, so a slow body is
     * waited for.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    @Volatile
    private var stopped = true

    /**
     * Written before the finally sets stopped, so a caller that sees stopped true also sees this
     * run's result.
     */
    @Volatile
    private var lastDownloadResult = false

    companion object {
        private val log = LoggerFactory.getLogger(DownloadManager::class.java, "UPGRADE:: ")
        private const val BYTES_PER_MB = 1024L * 1024L
        const val PATCH_FILE_SUFFIX = ".patch"
    }

    /** True when no download runs: before the first one and once the last one has ended. */
    fun isStopped(): Boolean = stopped

    /** Whether the last download ended with a patch whose digest matched. */
    fun getLastDownloadResult(): Boolean = lastDownloadResult

    /**
     * Starts downloading the patch and returns; [isStopped] is false from then until the download ends. A call
     * while a download runs is ignored.
     *
     * @param id the upgrade's id, which names the patch file (`<id>.patch`)
     * @param domain the authority that offered the upgrade, for the log and the failure reason
     */
    @Synchronized
    fun downloadPatch(id: String, downloadUrl: String?, digestBytes: ByteArray, domain: String?, requiredDiskSpaceInMB: Int) {
        if (!stopped) {
            log.warn("SKIP download of {}, another download is in progress", id)
            return
        }
        // Set under the lock before the task is queued, so a concurrent second call is skipped and
        // isStopped is false as soon as this returns.
        stopped = false
        executor.execute {
            try {
                val patch = download(id, downloadUrl, digestBytes, requiredDiskSpaceInMB)
                log.info("Downloaded upgrade {} offered by {} to {}", id, domain, patch)
                lastDownloadResult = true
                upgradeStateRepository.clearFailure()
            } catch (e: Exception) {
                // Any exception becomes the stored reason, e.g. "Download of upgrade 7 offered by
                // x failed: digest mismatch".
                val reason = "Download of upgrade $id offered by $domain failed: ${e.message}"
                log.warn(reason, e)
                lastDownloadResult = false
                upgradeStateRepository.setFailure(reason)
            } finally {
                stopped = true
            }
        }
    }

    private fun download(id: String, downloadUrl: String?, digestBytes: ByteArray, requiredDiskSpaceInMB: Int): Path {
        if (downloadUrl.isNullOrBlank()) {
            throw IOException("no download URL")
        }
        val upgradeDirectory = agentPaths.upgradeDirectory.toAbsolutePath()
        fileUtilityService.ensureDir(upgradeDirectory.toFile())
        val usable = fileUtilityService.getUsableSpace(upgradeDirectory)
        // Int times Long gives a Long, so nothing overflows: 500 MB requires 524288000 bytes.
        if (usable < requiredDiskSpaceInMB * BYTES_PER_MB) {
            throw IOException("not enough disk space in $upgradeDirectory: ${usable / BYTES_PER_MB} MB usable, $requiredDiskSpaceInMB MB required")
        }

        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
        // "a/b" gives a_b.patch and the id cannot add a path separator.
        val patch = upgradeDirectory.resolve(id.replace(Regex("[^A-Za-z0-9._-]"), "_") + PATCH_FILE_SUFFIX)
        val partial = upgradeDirectory.resolve(patch.fileName.toString() + ".part")
        try {
            log.info("Downloading upgrade {} from {}", id, downloadUrl)
            val request = HttpRequest.newBuilder(URI.create(downloadUrl)).GET().build()
            // ofFile writes the body to disk whatever the status, so the status is checked only
            // after the file exists.
            val response = client.send(request, HttpResponse.BodyHandlers.ofFile(partial))
            if (response.statusCode() != 200) {
                throw IOException("status ${response.statusCode()} from $downloadUrl")
            }
            // A digest of the wrong length never matches, and the comparison takes the same time
            // wherever the bytes first differ.
            if (!MessageDigest.isEqual(sha256(partial), digestBytes)) {
                throw IOException("digest mismatch")
            }
            // Overwrites a patch left by an earlier download of the same id. After the move, the
            // finally finds no partial file.
            return Files.move(partial, patch, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: InterruptedException) {
            // Catching the exception cleared the interrupt flag, so it is set again before the
            // failure goes on as an IOException.
            Thread.currentThread().interrupt()
            throw IOException("interrupted", e)
        } finally {
            Files.deleteIfExists(partial)
        }
    }

    private fun sha256(file: Path): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams the file through the digest in 64 KiB chunks, so a patch of any size needs only
        // the buffer in memory. read returns -1 at the end of the file.
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest()
    }
}
