/*
 * Carries the result of a login back as string properties, an HTTP token and a self-service check
 * JSON string, and names LoginResponseMessageHandler as its handler. fromObject takes the base
 * fields, the properties and the JSON from another instance, and leaves httpToken unchanged.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.LoginResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;

import java.util.Properties;

@ResponseMessageHandler(LoginResponseMessageHandler.class)
public class LoginResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 3619214605687762152L;

    /**
     * getProperties returns this live object, so changes made by callers show up here directly.
     */
    private Properties properties = new Properties();
    private String httpToken;
    private String selfServiceCheckJson;

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /**
     * The token and JSON accessors lock on this instance, but properties access does not.
     */
    public synchronized String getHttpToken() {
        return this.httpToken;
    }

    public synchronized void setHttpToken(final String httpToken) {
        this.httpToken = httpToken;
    }

    public synchronized String getSelfServiceCheckJson() {
        return this.selfServiceCheckJson;
    }

    public synchronized void setSelfServiceCheckJson(final String selfServiceCheckJson) {
        this.selfServiceCheckJson = selfServiceCheckJson;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        LoginResponseMessage m = (LoginResponseMessage) o;
        // The source's Properties object becomes shared, so later setProperty calls on either
        // message affect both.
        this.properties = m.properties;
        this.selfServiceCheckJson = m.selfServiceCheckJson;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + properties.toString();
    }
}
