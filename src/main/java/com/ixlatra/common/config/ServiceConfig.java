/*
 * Holds the agent's settings as config items and moves them to and from XML. fromXml parses a file
 * or a string, and read checks the root and version before handing the root to readXml, so each
 * source overwrites only what it names. Callers read the default file, call fromXmlPostDefault to
 * snapshot it, then apply further copies on top. applyConfig and applyDefaultConfig wrap that read
 * with user home and backup set fix-ups; toXmlString writes everything back, including local-only
 * items only when asked. The read, write and apply methods share the instance lock.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.LocalOnly;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The agent's configuration, kept as XML: the default file shipped with the program, an optional custom
 * file, the copy stored locally and the copy the authority holds. Each XML read changes only the settings it
 * contains. Elements are named like the public fields; the root is &lt;config version="1"&gt;.
 */
public class ServiceConfig extends ConfigGroup {
    private static final Logger log = LoggerFactory.getLogger(ServiceConfig.class);

    public static final String DEFAULT_CONFIG_FILE_NAME = "default.service.xml";
    private static final String ROOT = "config";
    private static final String VERSION = "version";
    /**
     * Used for a new config and kept until an XML read carries its own version attribute.
     */
    private static final int CURRENT_VERSION = 1;

    /**
     * Static, so one registration is shared by every ServiceConfig; volatile, so a tool set on one
     * thread is seen on others.
     */
    private static volatile ConfigUpgradeToolInterface upgradeToolInterface;

    /** When the config last changed, in ms; set by the authority or a default config, bumped on each save. */
    public final ConfigItem<Long> configDateMs = new ConfigItem<>(Long.class);
    /** The agent version that first loaded this config. */
    @LocalOnly
    public final ConfigItem<Long> installVersion = new ConfigItem<>(Long.class);
    public final OrgTypeItem orgType = new OrgTypeItem();
    public final ConfigItem<String> userHome = new ConfigItem<>(String.class);
    public final HelpNoviceItem helpNovice = new HelpNoviceItem();
    public final MigrationConfig migrationConfig = new MigrationConfig();
    public final ServicePeerConfig servicePeer = new ServicePeerConfig();
    public final ServiceUIConfig serviceUI = new ServiceUIConfig();
    public final ServiceBackupConfig serviceBackup = new ServiceBackupConfig();

    private final String defaultConfigName;
    private final Path confPath;
    private final String appName;
    /**
     * Replaced only by a read whose root has a non-blank version; toXmlString writes it back out.
     */
    private volatile int version = CURRENT_VERSION;
    /**
     * Null until fromXmlPostDefault runs; while it is null, log treats every setting as changed.
     */
    private volatile String defaultXml;

    /**
     * @param defaultConfigName the default file's name in the conf folder; null for default.service.xml
     * @param confPath the conf folder
     * @param appName the application's name
     */
    public ServiceConfig(String defaultConfigName, Path confPath, String appName) {
        this.defaultConfigName = defaultConfigName == null ? DEFAULT_CONFIG_FILE_NAME : defaultConfigName;
        this.confPath = confPath;
        this.appName = appName;
    }

    public File getDefaultConfig() {
        return confPath.resolve(defaultConfigName).toFile();
    }

    public Path getConfPath() {
        return confPath;
    }

    /**
     * The version of the config format, as the last XML read gave it.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Appended to the app folder's safe path to make the regular expression that excludes it from backup.
     */
    public static String getAppDirRegexSuffix() {
        return "/.*";
    }

    /**
     * The config upgrade tool registered while it runs, or null.
     */
    public static ConfigUpgradeToolInterface getUpgradeToolInterface() {
        return upgradeToolInterface;
    }

    public static void setUpgradeToolInterface(ConfigUpgradeToolInterface tool) {
        upgradeToolInterface = tool;
    }

    public void fromXml(File file, ConfigProperties props) throws IOException, SAXException {
        // Parsing happens before read takes the lock; a malformed file throws SAXException and
        // leaves the settings untouched.
        read(newDocumentBuilder().parse(file), props);
    }

    public void fromXml(String xml, ConfigProperties props) throws IOException, SAXException {
        read(newDocumentBuilder().parse(new InputSource(new StringReader(xml))), props);
    }

    /**
     * Synchronized so a read never interleaves with toXmlString or the apply methods on the same
     * instance.
     */
    private synchronized void read(Document doc, ConfigProperties props) {
        Element root = doc.getDocumentElement();
        // Rejects any other root before a single setting is touched.
        if (!ROOT.equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a config, root element=" + root.getTagName());
        }
        if (!root.getAttribute(VERSION).isBlank()) {
            // version=" 2 " reads as 2; a non-numeric value throws NumberFormatException before
            // any setting is read, and a blank one keeps the version from the previous read.
            version = Integer.parseInt(root.getAttribute(VERSION).trim());
        }
        readXml(root, props);
    }

    /**
     * Called once the default file has been read: what the config holds now is its default state, which
     * {@link #log(Logger)} compares against.
     */
    public void fromXmlPostDefault() {
        // Taken without local-only settings, the same form log flattens for the current state, so
        // their keys line up.
        defaultXml = toXmlString();
    }

    /**
     * The config as the authority gets it: without local-only settings.
     */
    public String toXmlString() {
        return toXmlString(false);
    }

    /**
     * @param includeLocal true for the stored copy, which also holds the local-only settings
     */
    public synchronized String toXmlString(boolean includeLocal) {
        try {
            Document doc = newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            // Writes the version from the last read, not CURRENT_VERSION.
            root.setAttribute(VERSION, Integer.toString(version));
            doc.appendChild(root);
            writeXml(root, includeLocal);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            // Transformation failures surface as an unchecked IllegalStateException, so callers
            // need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Moves the config date on by the given number of ms, so this config is newer than the copy it came
     * from. A config without a date (never agreed with the authority) keeps none.
     */
    public synchronized void incrementConfigDate(int ms) {
        // A date of 1000 moved by 5 becomes 1005; a negative ms moves it back.
        Long date = configDateMs.getValue();
        if (date != null) {
            configDateMs.setValue(date + ms);
        }
    }

    /**
     * Applies the authority's copy of this device's config (it carries its own config date). Backup sets
     * without a name get the default name and ${user.home} in paths becomes the user home. When adopting
     * another device's config, this device keeps its user home and paths under the other home move here.
     */
    public synchronized void applyConfig(String xml, String defaultBackupSetName, boolean adopting, ConfigProperties props) {
        // Captured before the read, which may overwrite userHome with the other device's value.
        String ourUserHome = userHome.getValue();
        fromAuthorityXml(xml, props);
        // Done straight after the read and before any user home swap below.
        serviceBackup.backup.backupSets.clearUserHomeChanged();
        String theirUserHome = userHome.getValue();
        // Swaps only when adopting and both homes are set and differ. With ours /home/a and theirs
        // /home/b, it calls applyUserHomeChange("/home/a", "/home/b", true), which puts our home
        // back and moves paths under /home/b to /home/a, even where they are locked.
        if (adopting && StringUtils.isNotBlank(ourUserHome) && StringUtils.isNotBlank(theirUserHome)
            && !ourUserHome.equals(theirUserHome)) {
            log.info("Adopting config of user home {}, keeping ours {}", theirUserHome, ourUserHome);
            applyUserHomeChange(ourUserHome, theirUserHome, true);
        }
        // Runs after the swap, so path variables are replaced with the user home this device ends
        // up with.
        finishAuthorityXml(defaultBackupSetName);
    }

    /**
     * Applies the organization's default config from the authority to a device that has no config there
     * yet; the config is dated now.
     */
    public synchronized void applyDefaultConfig(String xml, String defaultBackupSetName) {
        // Reads with authority-update properties built here rather than passed in.
        fromAuthorityXml(xml, new ConfigProperties.Builder().buildAuthorityUpdate());
        serviceBackup.backup.backupSets.clearUserHomeChanged();
        // Set after the read, so it replaces any date the XML carried.
        configDateMs.setValue(Time.getNowInMillis());
        finishAuthorityXml(defaultBackupSetName);
    }

    /**
     * @throws IllegalArgumentException when the authority's XML cannot be read
     */
    private void fromAuthorityXml(String xml, ConfigProperties props) {
        try {
            fromXml(xml, props);
        } catch (IOException | SAXException e) {
            // Wrapped as unchecked, so the apply methods fail before any fix-up runs.
            throw new IllegalArgumentException("Unreadable config XML from the authority", e);
        }
    }

    private void finishAuthorityXml(String defaultBackupSetName) {
        // Names unnamed sets first, then replaces path variables using the current user home.
        serviceBackup.backup.backupSets.nameUnnamedSets(defaultBackupSetName);
        serviceBackup.backup.backupSets.replacePathVariables(userHome.getValue());
    }

    /**
     * Sets a new user home and moves backup paths under the previous one to it. With overrideLocks a locked
     * user home and locked path sets change too; without it a locked user home changes nothing.
     */
    public synchronized void applyUserHomeChange(String newUserHome, String prevUserHome, boolean overrideLocks) {
        boolean wasLocked = userHome.isLocked();
        // The early return also skips the backup path swap below.
        if (wasLocked && !overrideLocks) {
            log.info("SKIP user home change to {}, user home is locked at {}", newUserHome, userHome.getValue());
            return;
        }
        // The lock is lifted around the set and put back as it was, so a locked user home stays
        // locked at its new value.
        userHome.setLocked(false);
        userHome.setValue(newUserHome);
        userHome.setLocked(wasLocked);
        // With a blank previous home only the user home changes, since there are no paths to move.
        if (StringUtils.isNotBlank(prevUserHome)) {
            serviceBackup.backup.backupSets.swapUserHome(prevUserHome, newUserHome, overrideLocks);
        }
    }

    /**
     * Logs the settings that differ from the default file (local-only settings are left out).
     */
    public void log(Logger log) {
        // Both sides are flattened from XML without local-only settings, so the comparison runs
        // key by key on the same form.
        Map<String, String> current = ServiceConfigChangeLogger.flatten(toXmlString());
        Map<String, String> defaults = defaultXml == null ? Map.of() : ServiceConfigChangeLogger.flatten(defaultXml);
        log.info("----- {} ServiceConfig, version={}, configDateMs={} -----", appName, version, configDateMs);
        // Only keys in the current config are visited, so a setting present only in the defaults
        // is never logged.
        current.forEach((key, value) -> {
            // Objects.equals also counts a key missing from the defaults as a difference.
            if (!Objects.equals(defaults.get(key), value)) {
                log.info("{} = {}", key, value);
            }
        });
    }

    @Override
    public String toString() {
        return "ServiceConfig[" + appName + ", conf=" + confPath + ", configDateMs=" + configDateMs + "]";
    }

    /**
     * Shared by parsing and by toXmlString, which uses it only to create an empty document.
     */
    static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With this feature set, any input that declares a DOCTYPE fails to parse with
            // SAXException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Thrown when the parser cannot support the features set above.
            throw new IllegalStateException(e);
        }
    }
}
