/*
 * Represents a login or registration request that carries credentials, a server address, optional
 * names, a registration key, an SSO token and a migration GUID, and is paired with
 * LoginResponseMessage through its ResponseType annotation. Callers fill it through the
 * constructor or the setters, and fromObject overwrites every field from another instance.
 * toString picks a register or login layout from the register flag and masks secrets.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(LoginResponseMessage.class)
public class LoginRequestMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    /**
     * Also serves as the id returned by getRemoteId, so changing it changes both serialization
     * compatibility and that id.
     */
    private static final long serialVersionUID = 684418607629733684L;

    private String firstName;
    private String lastName;
    private String username;
    private String password;
    /**
     * When true the message is a registration, and toString switches to the REGISTER layout that
     * adds names and the registration key.
     */
    private boolean register;
    private String registrationKey;
    private String serverAddress;

    private String ssoAuthToken;

    private String selfServiceMigrationGuid;

    public LoginRequestMessage() {
    }

    /**
     * Sets every field except selfServiceMigrationGuid, which stays null until
     * setSelfServiceMigrationGuid is called.
     */
    public LoginRequestMessage(String firstName, String lastName, String username, String password, boolean register, String registrationKey, String serverAddress, String ssoAuthToken) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.password = password;
        this.register = register;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
        this.ssoAuthToken = ssoAuthToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * There is no setter, so only the constructor or fromObject can set this token.
     */
    public String getSsoAuthToken() {
        return ssoAuthToken;
    }

    public String getSelfServiceMigrationGuid() {
        return selfServiceMigrationGuid;
    }

    public void setSelfServiceMigrationGuid(String selfServiceMigrationGuid) {
        this.selfServiceMigrationGuid = selfServiceMigrationGuid;
    }

    /**
     * Returns this class's serialVersionUID constant, so each message class reports its own id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Any argument that is not a LoginRequestMessage throws ClassCastException; all nine fields
     * are copied as references.
     */
    public void fromObject(Object o) {
        LoginRequestMessage msg = (LoginRequestMessage) o;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.username = msg.username;
        this.password = msg.password;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.serverAddress = msg.serverAddress;
        this.ssoAuthToken = msg.ssoAuthToken;
        this.selfServiceMigrationGuid = msg.selfServiceMigrationGuid;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        // In register mode the password always prints as ****, even when null, while
        // registrationKey prints null when absent and **** otherwise.
        if (register) {
            buffer.append("REGISTER: ");
            buffer.append("username=").append(username);
            buffer.append(", password=").append("****");
            buffer.append(", serverAddress=").append(serverAddress);
            buffer.append(", registrationKey=").append(registrationKey == null ? null : "****");
            buffer.append(", firstName=").append(firstName);
            buffer.append(", lastName=").append(lastName);
        } else {
            // Login mode leaves out the names and the registration key, and writes the password
            // entry only when a password is set.
            buffer.append("LOGIN: ");
            buffer.append("username=").append(username);
            if (password != null) {
                buffer.append(", password=").append("****");
            }
            buffer.append(", serverAddress=").append(serverAddress);
        }
        return buffer.toString();
    }
}
