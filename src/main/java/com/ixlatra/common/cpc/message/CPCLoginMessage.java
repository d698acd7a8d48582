/*
 * Carries one login request from this computer to the authority as a serializable peer message. A
 * Builder, fixed to MANUAL or AUTO when it is made, collects every field through chained setters,
 * and build() copies them all into the message's final fields. Only the transport public key and
 * the OS properties are set afterwards, on the message itself. Getters expose part of the fields,
 * and toString reports the secrets only as whether they are present.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.hash.IDigestValue;
import com.renrilin.messaging.peer.PeerMessage;
import com.renrilin.protos.shared.common.CoreStructure;

import java.util.Properties;

/**
 * A login at the authority: a manual one (a password hash, maybe a registration, and a new data key with its
 * password-protected form) or an automatic re-login with the login key the authority issued. Built with
 * {@link Builder}.
 */
public class CPCLoginMessage extends PeerMessage {
    /**
     * Fixed, so a serialized message stays readable as long as the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fixed by the Builder's constructor; the message has no way to change it later.
     */
    public enum LoginType {
        MANUAL, AUTO
    }

    private final LoginType loginType;
    private final String username;
    /**
     * Only whether it is non-null reaches toString.
     */
    private final String password;
    /**
     * A primitive, so a builder that never sets it gives 0.
     */
    private final long guid;
    private final String appCode;
    private final boolean register;
    private final String firstName;
    private final String lastName;
    private final String registrationKey;
    private final String computerName;
    private final String computerSerialNumber;
    private final String address;
    /**
     * 0 when the builder never set it; toString prints it after the address, as null:0 when
     * neither was set.
     */
    private final int port;
    private final OrgType orgType;
    private final ComputerType computerType;
    /**
     * The new data key of a manual login; toString prints only whether it exists.
     */
    private final IArchiveKey dataKey;
    private final IEncryptedArchiveKey secureDataKey;
    private final SecurityKeyType securityKeyType;
    /**
     * Printed in full by toString, unlike the keys themselves.
     */
    private final IDigestValue dataKeyChecksum;
    private final String productVersion;
    /**
     * Boxed and so nullable, unlike socialNetworkDate below, which reads 0 when unset.
     */
    private final Long configDate;
    private final long socialNetworkDate;
    /**
     * Only its presence reaches toString.
     */
    private final String ssoAuthToken;
    private final IArchiveKey loginKey;
    private final long duplicateGuidDetectionCounter;
    private final boolean guidGenerated;
    private final CoreStructure.SecurityMode securityMode;
    private final String deviceMigrationGuid;
    private final boolean supportsProactiveMigration;
    /**
     * Boxed, so null when the builder never set it.
     */
    private final Long authDate;
    /**
     * Not final and not fed by the Builder: set on the built message through setProperties, and
     * null until then.
     */
    private Properties properties;
    /**
     * Like properties, this is set after build through its setter, is null until then, and is
     * printed in full by toString.
     */
    private X509PublicKey transportPublicKey;

    /**
     * Reachable only through Builder.build. Each field is copied once, so later builder calls
     * leave this message unchanged, though key and digest objects are shared by reference with the
     * builder.
     */
    private CPCLoginMessage(final Builder b) {
        loginType = b.loginType;
        username = b.username;
        password = b.password;
        guid = b.guid;
        appCode = b.appCode;
        register = b.register;
        firstName = b.firstName;
        lastName = b.lastName;
        registrationKey = b.registrationKey;
        computerName = b.computerName;
        computerSerialNumber = b.computerSerialNumber;
        address = b.address;
        port = b.port;
        orgType = b.orgType;
        computerType = b.computerType;
        dataKey = b.dataKey;
        secureDataKey = b.secureDataKey;
        securityKeyType = b.securityKeyType;
        dataKeyChecksum = b.dataKeyChecksum;
        productVersion = b.productVersion;
        configDate = b.configDate;
        socialNetworkDate = b.socialNetworkDate;
        ssoAuthToken = b.ssoAuthToken;
        loginKey = b.loginKey;
        duplicateGuidDetectionCounter = b.duplicateGuidDetectionCounter;
        guidGenerated = b.guidGenerated;
        securityMode = b.securityMode;
        deviceMigrationGuid = b.deviceMigrationGuid;
        supportsProactiveMigration = b.supportsProactiveMigration;
        authDate = b.authDate;
    }

    /** The public half of this computer's transport key pair. */
    public void setTransportPublicKey(final X509PublicKey transportPublicKey) {
        // Each call overwrites the last value; this field and properties are the only ones that
        // change after build.
        this.transportPublicKey = transportPublicKey;
    }

    /** Information about this computer's operating system. */
    public void setProperties(final Properties properties) {
        this.properties = properties;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getUsername() {
        return username;
    }

    /** The password hash, or {@code ${deferred}}. */
    public String getPassword() {
        // No check ties this to the login type, so an AUTO message built with a password still
        // carries it.
        return password;
    }

    public long getGuid() {
        // 0 when the builder never set it.
        return guid;
    }

    public boolean isRegister() {
        return register;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getComputerSerialNumber() {
        return computerSerialNumber;
    }

    /** The address this computer takes peer connections on. */
    public String getAddress() {
        return address;
    }

    public int getPort() {
        // 0 when the builder never set it.
        return port;
    }

    /** The login key the authority issued at an earlier login, or null. */
    public IArchiveKey getLoginKey() {
        // Set only through the Builder; its bytes never reach toString, which prints only whether
        // it exists.
        return loginKey;
    }

    /** The new data key of a manual login, or null. */
    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /** The new data key encrypted with the password, or null. */
    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    /** The device migration this login completes, or null. */
    public String getDeviceMigrationGuid() {
        return deviceMigrationGuid;
    }

    /** Leaves out the password hash and the keys. */
    @Override
    public String toString() {
        // The password, SSO token, login key, data key and secure data key appear only as
        // booleans, while the checksum, transport public key and properties print through their
        // own toString.
        return "CPCLoginMessage[" + loginType + ", username=" + username + ", passwordExists=" + (password != null)
            + ", guid=" + guid + ", guidGenerated=" + guidGenerated + ", appCode=" + appCode + ", register=" + register
            + ", firstName=" + firstName + ", lastName=" + lastName + ", registrationKey=" + registrationKey
            + ", computerName=" + computerName + ", computerSerialNumber=" + computerSerialNumber
            + ", address=" + address + ":" + port + ", orgType=" + orgType + ", computerType=" + computerType
            + ", dataKeyExists=" + (dataKey != null) + ", secureDataKeyExists=" + (secureDataKey != null)
            + ", securityKeyType=" + securityKeyType + ", dataKeyChecksum=" + dataKeyChecksum
            + ", productVersion=" + productVersion + ", configDate=" + configDate + ", socialNetworkDate=" + socialNetworkDate
            + ", ssoAuthTokenExists=" + (ssoAuthToken != null) + ", loginKeyExists=" + (loginKey != null)
            + ", duplicateGuidDetectionCounter=" + duplicateGuidDetectionCounter + ", securityMode=" + securityMode
            + ", deviceMigrationGuid=" + deviceMigrationGuid + ", supportsProactiveMigration=" + supportsProactiveMigration
            + ", authDate=" + authDate + ", transportPublicKey=" + transportPublicKey + ", properties=" + properties + "]";
    }

    /**
     * Mutable and unsynchronized, so it is meant for one thread; every setter returns this so
     * calls chain, and unset fields keep Java's defaults (null, 0, false).
     */
    public static class Builder {
        /**
         * The only field fixed at construction; all the others are optional.
         */
        private final LoginType loginType;
        private String username;
        private String password;
        private long guid;
        private String appCode;
        private boolean register;
        private String firstName;
        private String lastName;
        private String registrationKey;
        private String computerName;
        private String computerSerialNumber;
        private String address;
        private int port;
        private OrgType orgType;
        private ComputerType computerType;
        private IArchiveKey dataKey;
        private IEncryptedArchiveKey secureDataKey;
        private SecurityKeyType securityKeyType;
        private IDigestValue dataKeyChecksum;
        private String productVersion;
        private Long configDate;
        private long socialNetworkDate;
        private String ssoAuthToken;
        private IArchiveKey loginKey;
        private long duplicateGuidDetectionCounter;
        private boolean guidGenerated;
        private CoreStructure.SecurityMode securityMode;
        private String deviceMigrationGuid;
        private boolean supportsProactiveMigration;
        private Long authDate;

        /**
         * The one required argument; nothing else is checked, so any mix of fields builds.
         */
        public Builder(final LoginType loginType) {
            this.loginType = loginType;
        }

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        /**
         * Stored as given, with no hashing or checks.
         */
        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        /**
         * Leave it unset to send 0.
         */
        public Builder guid(final long guid) {
            this.guid = guid;
            return this;
        }

        public Builder appCode(final String appCode) {
            this.appCode = appCode;
            return this;
        }

        public Builder register(final boolean register) {
            this.register = register;
            return this;
        }

        public Builder firstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Sent as given and printed in full by the message's toString.
         */
        public Builder registrationKey(final String registrationKey) {
            this.registrationKey = registrationKey;
            return this;
        }

        public Builder computerName(final String computerName) {
            this.computerName = computerName;
            return this;
        }

        public Builder computerSerialNumber(final String computerSerialNumber) {
            this.computerSerialNumber = computerSerialNumber;
            return this;
        }

        /** The address this computer takes peer connections on. */
        public Builder address(final String address) {
            this.address = address;
            return this;
        }

        public Builder port(final int port) {
            this.port = port;
            return this;
        }

        public Builder orgType(final OrgType orgType) {
            this.orgType = orgType;
            return this;
        }

        public Builder computerType(final ComputerType computerType) {
            this.computerType = computerType;
            return this;
        }

        /**
         * Paired with secureDataKey; the message prints only whether each one is set.
         */
        public Builder dataKey(final IArchiveKey dataKey) {
            this.dataKey = dataKey;
            return this;
        }

        public Builder secureDataKey(final IEncryptedArchiveKey secureDataKey) {
            this.secureDataKey = secureDataKey;
            return this;
        }

        public Builder securityKeyType(final SecurityKeyType securityKeyType) {
            this.securityKeyType = securityKeyType;
            return this;
        }

        /** The checksum of the data key this computer holds, or null. */
        public Builder dataKeyChecksum(final IDigestValue dataKeyChecksum) {
            this.dataKeyChecksum = dataKeyChecksum;
            return this;
        }

        public Builder productVersion(final String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        /**
         * Null is allowed and is the default.
         */
        public Builder configDate(final Long configDate) {
            this.configDate = configDate;
            return this;
        }

        /**
         * A long, so leaving it unset sends 0 rather than null.
         */
        public Builder socialNetworkDate(final long socialNetworkDate) {
            this.socialNetworkDate = socialNetworkDate;
            return this;
        }

        public Builder ssoAuthToken(final String ssoAuthToken) {
            this.ssoAuthToken = ssoAuthToken;
            return this;
        }

        /**
         * The message prints only whether it is set.
         */
        public Builder loginKey(final IArchiveKey loginKey) {
            this.loginKey = loginKey;
            return this;
        }

        /**
         * Unset sends 0.
         */
        public Builder duplicateGuidDetectionCounter(final long duplicateGuidDetectionCounter) {
            this.duplicateGuidDetectionCounter = duplicateGuidDetectionCounter;
            return this;
        }

        /**
         * Printed next to guid in the message's toString.
         */
        public Builder guidGenerated(final boolean guidGenerated) {
            this.guidGenerated = guidGenerated;
            return this;
        }

        public Builder securityMode(final CoreStructure.SecurityMode securityMode) {
            this.securityMode = securityMode;
            return this;
        }

        public Builder deviceMigrationGuid(final String deviceMigrationGuid) {
            this.deviceMigrationGuid = deviceMigrationGuid;
            return this;
        }

        public Builder supportsProactiveMigration(final boolean supportsProactiveMigration) {
            this.supportsProactiveMigration = supportsProactiveMigration;
            return this;
        }

        /** When this computer was last authorized (ms since the epoch). */
        public Builder authDate(final Long authDate) {
            this.authDate = authDate;
            return this;
        }

        /**
         * Can be called repeatedly; each message takes the values current at that moment, so one
         * builder can turn out several messages that differ only by setter calls made in between.
         */
        public CPCLoginMessage build() {
            return new CPCLoginMessage(this);
        }
    }
}
