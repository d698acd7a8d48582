/*
 * adjustPermissions limits a path to its owner, and logPermissions logs the path's owner and,
 * where the file system has them, its POSIX mode. Both return quietly for a path that does not
 * exist. Both ask the file system itself through isPosix, so the same calls serve POSIX and
 * non-POSIX systems.
 */
package com.lorbetec.io

import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.SystemPropertiesService
import jakarta.inject.Inject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

/**
 * Keeps the agent's own directories private to the account the agent runs as. Where the file system has no
 * POSIX permissions (Windows), the inherited access control stays as it is.
 */
class FilePermissionService @Inject constructor(
    private val fileUtilityService: AgentFileUtilityService,
    private val systemPropertiesService: SystemPropertiesService,
) {
    fun adjustPermissions(path: Path) {
        // A missing path is left alone rather than causing a failure, so callers may pass paths
        // that do not exist yet.
        if (!fileUtilityService.exists(path) || !isPosix(path)) return
        // Directories keep the execute bit so the owner can still enter and list them.
        val permissions = if (Files.isDirectory(path)) OWNER_ONLY_DIRECTORY else OWNER_ONLY_FILE
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions))
    }

    fun logPermissions(path: Path) {
        if (!fileUtilityService.exists(path)) return
        if (isPosix(path)) {
            val permissions = PosixFilePermissions.toString(Files.getPosixFilePermissions(path))
            log.info("Permissions of path={} owner={} permissions={} rootInstall={}",
                path, Files.getOwner(path).name, permissions, systemPropertiesService.isRootInstall)
        } else {
            log.info("Permissions of path={} owner={}", path, Files.getOwner(path).name)
        }
    }

    /**
     * A non-null POSIX view means the file system supports POSIX permissions, so
     * setPosixFilePermissions will not throw UnsupportedOperationException.
     */
    private fun isPosix(path: Path) = Files.getFileAttributeView(path, PosixFileAttributeView::class.java) != null

    companion object {
        private const val OWNER_ONLY_DIRECTORY = "rwx------"
        private const val OWNER_ONLY_FILE = "rw-------"
        private val log = LoggerFactory.getLogger(FilePermissionService::class.java)
    }
}
