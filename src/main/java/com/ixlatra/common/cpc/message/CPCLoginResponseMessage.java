/*
 * Collects the authority's login answer in mutable fields that keep their defaults until a setter
 * fills them, and hands them on through getters. Config date and XML are set together by
 * setConfig, and the key type with its three keys by setDataKeys, so each group always comes from
 * one call. The properties object is created with the message and is filled through the reference
 * that getProperties returns.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.License;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;

import java.util.Properties;

/**
 * The authority's answer to a login, which it may also push on its own. On success it carries the user, the
 * social network, the licence, a login key for later automatic logins, the user's data keys and the config the
 * authority holds.
 * Fields the authority did not set keep their defaults (null, false, 0).
 */
public class CPCLoginResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 1L;

    /**
     * 0 until setUserId is called.
     */
    private int userId;
    /**
     * The social network that came with the login; null until setSocial.
     */
    private CPCSocialNetworkChangedMessage social;
    private License license;
    /**
     * A raw byte array; getLoginKey returns this array itself, so changing the returned array
     * changes the message.
     */
    private byte[] loginKey;
    /**
     * Final and made with the message, so getProperties never returns null, and callers add
     * entries to this same object.
     */
    private final Properties properties = new Properties();
    private String clientPublicAddress;
    /**
     * Milliseconds; 0 until set.
     */
    private long reauthorizeInterval;
    /**
     * Written only by setConfig, together with configXml.
     */
    private Long configDate;
    private String configXml;
    private String deviceMigrationGuid;
    private Long newGuid;
    private boolean keepDataKeyThroughReassign;
    private boolean enforceCompliance;
    private String cloudType;
    private boolean showWelcomeAlert;
    private boolean showReassignIdentityAlert;
    private boolean showDuplicateIdentityAlert;
    private boolean secureDataKeyUpdateRequired;
    private SecurityKeyType securityKeyType;
    private IArchiveKey dataKey;
    private IEncryptedArchiveKey secureDataKey;
    private IEncryptedArchiveKey secureDataKeyQA;

    public int getUserId() {
        return userId;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    public void setSocial(final CPCSocialNetworkChangedMessage social) {
        // Kept as the message object itself, so its lists and maps are read through that object's
        // getters.
        this.social = social;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(final License license) {
        this.license = license;
    }

    /** The key for this computer's later automatic logins. */
    public byte[] getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(final byte[] loginKey) {
        // Stores the caller's array without copying it.
        this.loginKey = loginKey;
    }

    /** Settings for the agent, such as {@code cpc.websiteHost}; never null. */
    public Properties getProperties() {
        return properties;
    }

    public String getProperty(final String name) {
        // Null when no setting of that name is present.
        return properties.getProperty(name);
    }

    /** The address the authority sees this computer connect from. */
    public String getClientPublicAddress() {
        return clientPublicAddress;
    }

    public void setClientPublicAddress(final String clientPublicAddress) {
        this.clientPublicAddress = clientPublicAddress;
    }

    /** How long until the agent logs in again (ms). */
    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(final long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval;
    }

    /** The date of the config the authority holds for this computer, or null when it holds none. */
    public Long getConfigDate() {
        return configDate;
    }

    public String getConfigXml() {
        // Set only together with the date, through setConfig.
        return configXml;
    }

    /**
     * Sets both at once, so a date and an XML from different configs never mix; either may be
     * null.
     */
    public void setConfig(final Long configDate, final String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public String getDeviceMigrationGuid() {
        return deviceMigrationGuid;
    }

    /** The device migration the login completes: the guid the login carried. */
    public void setDeviceMigrationGuid(final String deviceMigrationGuid) {
        this.deviceMigrationGuid = deviceMigrationGuid;
    }

    /** The guid this computer is to take over, or null. */
    public Long getNewGuid() {
        return newGuid;
    }

    public boolean isKeepDataKeyThroughReassign() {
        return keepDataKeyThroughReassign;
    }

    public boolean isEnforceCompliance() {
        return enforceCompliance;
    }

    public String getCloudType() {
        return cloudType;
    }

    public boolean isShowWelcomeAlert() {
        return showWelcomeAlert;
    }

    public boolean isShowReassignIdentityAlert() {
        return showReassignIdentityAlert;
    }

    public boolean isShowDuplicateIdentityAlert() {
        return showDuplicateIdentityAlert;
    }

    public boolean getSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    /** The user's archive data key, or null. */
    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /** The data key encrypted with a password, or null. */
    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    /** The data key encrypted with the answer to a security question, or null. */
    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    /** The user's data keys as the authority holds them; any may be null. */
    public void setDataKeys(final SecurityKeyType securityKeyType, final IArchiveKey dataKey,
                            final IEncryptedArchiveKey secureDataKey, final IEncryptedArchiveKey secureDataKeyQA) {
        // All four are replaced together, so a later call with nulls clears keys that an earlier
        // call set.
        this.securityKeyType = securityKeyType;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    /** Leaves out the login key and the data keys. */
    @Override
    public String toString() {
        // The login key and the secure keys appear as booleans and the data key only by its hash;
        // the config XML shows as a length, 0 when it is null.
        return super.toString() + ", userId=" + userId + ", social=" + social + ", license=" + license
            + ", loginKeyExists=" + (loginKey != null) + ", properties=" + properties + ", clientPublicAddress=" + clientPublicAddress
            + ", reauthorizeInterval=" + reauthorizeInterval + ", configDate=" + configDate
            + ", configXml=" + (configXml == null ? 0 : configXml.length()) + " chars, deviceMigrationGuid=" + deviceMigrationGuid
            + ", newGuid=" + newGuid + ", keepDataKeyThroughReassign=" + keepDataKeyThroughReassign
            + ", enforceCompliance=" + enforceCompliance + ", cloudType=" + cloudType + ", showWelcomeAlert=" + showWelcomeAlert
            + ", showReassignIdentityAlert=" + showReassignIdentityAlert + ", showDuplicateIdentityAlert=" + showDuplicateIdentityAlert
            + ", secureDataKeyUpdateRequired=" + secureDataKeyUpdateRequired + ", securityKeyType=" + securityKeyType
            + ", dataKeyHash=" + (dataKey == null ? null : dataKey.getHash()) + ", secureDataKeyExists=" + (secureDataKey != null)
            + ", secureDataKeyQAExists=" + (secureDataKeyQA != null) + "]";
    }
}
