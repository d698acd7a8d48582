/*
 * Decides where one backed-up path goes by trying the cases in a fixed order and returning at the
 * first that applies: metadata filter, user home move, in place, then alternate location or
 * parked. The mapper keeps no state. Folder and drive checks come in as callbacks, so one instance
 * serves any path and any computer. MapResult carries the kind together with flags that callers
 * can read without matching on the kind.
 */
package com.renrilin.backup.handler

import com.renrilin.io.path.Path
import com.renrilin.utils.Os
import java.util.Locale

/**
 * Maps a path backed up on one computer (in its safe form, Windows or POSIX) to its place on this computer
 * with the given OS:
 * - OS metadata files (recycle bins, index and thumbnail files, ...) are left out when the filter is on;
 * - a path in the source user home moves into this user home, and a well-known folder takes the name it has
 *   here when that folder exists (Windows "Videos" is "Movies" on a Mac);
 * - a path of the same format outside the home stays where it is while its drive is present;
 * - any other path goes to the alternate (restored-files) location, under its source path with the drive
 *   letter as a folder; with no alternate location it is parked: it has no place here.
 */
class CrossOsPathMapper {

    /**
     * Which rule in map decided the result.
     */
    enum class Kind {
        /** The path is the same here. */
        IN_PLACE,
        /** The path moved from the source user home into this one. */
        USER_HOME,
        /** The path goes to the alternate location. */
        ALTERNATE,
        /** The path has no place here. */
        PARKED,
        /** An OS metadata file that is left out. */
        OS_METADATA,
    }

    /**
     * @property path where the path goes; the source path itself when it is parked or left out
     */
    data class MapResult(
        val kind: Kind,
        val path: String,
        val parked: Boolean,
        val sameFormatInPlace: Boolean,
        val redirectedToAlternate: Boolean,
    )

    /**
     * Order matters: the home check runs before the mount check, so a home path from another OS
     * moves into this home even when its drive exists here.
     */
    fun map(
        safePath: String,
        destOs: Os,
        sourceUserHome: String?,
        destUserHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker,
        mountedChecker: MountedChecker,
        osMetadataFilterEnabled: Boolean,
    ): MapResult {
        /**
         * The homes below are put into the same safe form, so the prefix tests compare like with
         * like.
         */
        val path = Path.toSafePath(safePath)
        if (osMetadataFilterEnabled && isOsMetadata(path)) {
            // A left-out file keeps its source path and is marked parked, so callers that only
            // check parked skip it too.
            return MapResult(Kind.OS_METADATA, path, parked = true, sameFormatInPlace = false, redirectedToAlternate = false)
        }
        /**
         * The format matches when the path's style (drive letter or // share) fits this OS.
         * "C:/data" restored on Linux does not match, while a POSIX path restored on a Mac does.
         */
        val sameFormat = isWindowsPath(path) == (destOs == Os.Windows)
        /**
         * A blank home counts as unknown, and an unknown home turns the home case off.
         */
        val sourceHome = sourceUserHome?.takeIf { it.isNotBlank() }?.let { Path.toSafePath(it) }
        val destHome = destUserHome?.takeIf { it.isNotBlank() }?.let { Path.toSafePath(it) }

        /**
         * The test ignores case, so "c:/users/Ann/x" lies under "C:/Users/ann".
         */
        if (sourceHome != null && destHome != null && isUnderOrEqual(sourceHome, path)) {
            // An exact, case-sensitive match of the homes on the same OS style means there is
            // nothing to move.
            if (sameFormat && sourceHome == destHome) {
                return inPlace(path)
            }
            // Example: source home "C:/Users/ann", path "C:/Users/ann/Videos/a.mp4", Mac home
            // "/Users/ann". The tail is "Videos/a.mp4", which becomes "/Users/ann/Movies/a.mp4"
            // when /Users/ann/Movies exists.
            val tail = path.substring(sourceHome.length).trimStart('/')
            val moved = if (tail.isEmpty()) destHome else "$destHome/${conventionalName(tail, destOs, destHome, dirExists)}"
            return MapResult(Kind.USER_HOME, moved, parked = false, sameFormatInPlace = false, redirectedToAlternate = false)
        }
        /**
         * Only a same-format path can stay in place, and only while mountedChecker finds its drive
         * or volume.
         */
        if (sameFormat && mountedChecker.isMounted(path)) {
            return inPlace(path)
        }
        /**
         * With no alternate root (none set, or ":desktop" without a known home), the path is
         * parked at its source path.
         */
        val alternateRoot = resolveAlternateLocation(alternateLocation, destUserHome)
            ?: return MapResult(Kind.PARKED, path, parked = true, sameFormatInPlace = false, redirectedToAlternate = false)
        /**
         * Drops the drive colon and leading slashes. Under root "/r", "D:/data/x" becomes
         * "/r/D/data/x" and "//srv/share/f" becomes "/r/srv/share/f".
         */
        val relative = path.replaceFirst(Regex("^([A-Za-z]):"), "$1").trimStart('/')
        return MapResult(Kind.ALTERNATE, "$alternateRoot/$relative", parked = false, sameFormatInPlace = false, redirectedToAlternate = true)
    }

    private fun inPlace(path: String) =
        MapResult(Kind.IN_PLACE, path, parked = false, sameFormatInPlace = true, redirectedToAlternate = false)

    /** The first folder of [tail] under the new home, renamed to its name on [destOs] where that folder exists. */
    private fun conventionalName(tail: String, destOs: Os, destHome: String, dirExists: DirExistsChecker): String {
        // rest keeps its leading slash, so "Videos/a.mp4" splits into "Videos" and "/a.mp4".
        val first = tail.substringBefore('/')
        val rest = tail.substring(first.length)
        val here = CONVENTIONAL_FOLDERS[first.lowercase(Locale.ROOT)]?.get(destOs) ?: return tail
        // A folder is renamed only when its name differs here and the renamed folder exists.
        // Otherwise the source name stands.
        return if (here != first && dirExists.exists("$destHome/$here")) here + rest else tail
    }

    companion object {
        /**
         * A prefix of the alternate location that means this user's Desktop, as in
         * ":desktop/Restored".
         */
        private const val DESKTOP = ":desktop"

        /** Names of the metadata files and folders the OSes keep beside the user's files. */
        private val OS_METADATA_NAMES = setOf(
            "\$recycle.bin", "system volume information", "desktop.ini", "thumbs.db", "ntuser.dat",
            ".ds_store", ".spotlight-v100", ".trashes", ".fseventsd", ".localized", ".trash",
        )

        /** Well-known user folders whose names differ between the OSes. */
        private val CONVENTIONAL_FOLDERS: Map<String, Map<Os, String>> = run {
            // Windows and Linux both say "Videos", so only a Mac renames the folder, and "Movies"
            // from a Mac maps back to "Videos" elsewhere.
            val videos = mapOf(Os.Windows to "Videos", Os.Macintosh to "Movies", Os.Linux to "Videos")
            mapOf("videos" to videos, "movies" to videos)
        }

        /**
         * The alternate location with ":desktop" expanded to the Desktop folder of [destUserHome]; null when
         * there is none, or when it needs the user home and that is not known.
         */
        @JvmStatic
        fun resolveAlternateLocation(alternateLocation: String?, destUserHome: String?): String? {
            if (alternateLocation.isNullOrBlank()) return null
            // ":desktop" is expanded only as a leading prefix; any other alternate location is
            // just put into safe form.
            if (!alternateLocation.startsWith(DESKTOP)) return Path.toSafePath(alternateLocation)
            if (destUserHome.isNullOrBlank()) return null
            // Example: home "/home/ann" with ":desktop/Restored" gives the safe form of
            // "/home/ann/Desktop/Restored".
            return Path.toSafePath(Path.toSafePath(destUserHome) + "/Desktop" + alternateLocation.substring(DESKTOP.length))
        }

        /**
         * A path counts as Windows when it is a drive letter, alone or followed by a path, or a //
         * share. Anything else counts as POSIX.
         */
        private fun isWindowsPath(path: String) = path.matches(Regex("^[A-Za-z]:(/.*)?$")) || path.startsWith("//")

        /**
         * A case-insensitive prefix test with a slash boundary, so "/home/al" is not the home of
         * "/home/alice".
         */
        private fun isUnderOrEqual(home: String, path: String) =
            path.equals(home, ignoreCase = true) || path.regionMatches(0, "$home/", 0, home.length + 1, ignoreCase = true)

        private fun isOsMetadata(path: String) =
            path.split('/').any { segment ->
                val name = segment.lowercase(Locale.ROOT)
                // Every segment is checked, so a file anywhere inside a recycle bin is left out.
                // startsWith also matches longer names such as "ntuser.dat.log1".
                name in OS_METADATA_NAMES || name.startsWith("ntuser.dat")
            }
    }
}
