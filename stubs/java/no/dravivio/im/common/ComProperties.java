/** Stand-in for the host platform's communication properties: how to reach one device. */
package no.dravivio.im.common;

import java.util.Properties;

/**
 * Connection settings of a device (address, port, credentials, timeouts), stored as properties
 * under the names below. Values may be Strings or Integers. Putting null removes the key.
 */
public class ComProperties extends Properties {

    /** Property name of the device's IP address. */
    public static final String A_IP = "Ip";
    /** Property name of the device's port. */
    public static final String A_PORT = "Port";
    /** Property name of the user name. */
    public static final String A_USERNAME = "Username";
    /** Property name of the password. */
    public static final String A_PASSWORD = "Password";
    /** Property name of the equipment type id. */
    public static final String A_EQID = "EQID";
    /** Property name of the request timeout (ms). */
    public static final String A_TIMEOUT = "Timeout";
    /** Property name of the request retries. */
    public static final String A_RETRIES = "Retries";
    /** Property name of the ping timeout (ms). */
    public static final String A_PING_TIMEOUT = "PingTimeout";
    /** Property name of the ping retries. */
    public static final String A_PING_RETRIES = "PingRetries";

    /** Creates empty properties. */
    public ComProperties() {
    }

    /** Creates empty properties with the given defaults. */
    public ComProperties(Properties defaults) {
        super(defaults);
    }

    /** Stores value under key; a null value removes the key. */
    @Override
    public synchronized Object put(Object key, Object value) {
        if (value == null) {
            return remove(key);
        }
        return super.put(key, value);
    }

    /**
     * Returns the value of key as an int: a Number's value or a String parsed; def when missing
     * or not a number.
     */
    public int getInt(String key, int def) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** Returns the IP address. */
    public String getIp() {
        return (String) get(A_IP);
    }

    /** Sets the IP address. */
    public void setIp(String ip) {
        put(A_IP, ip);
    }

    /** Returns the port, -1 if not set. */
    public int getPort() {
        return getInt(A_PORT, -1);
    }

    /** Returns the user name. */
    public String getUsername() {
        return (String) get(A_USERNAME);
    }

    /** Sets the user name. */
    public void setUsername(String username) {
        put(A_USERNAME, username);
    }

    /** Returns the password. */
    public String getPassword() {
        return (String) get(A_PASSWORD);
    }

    /** Sets the password. */
    public void setPassword(String password) {
        put(A_PASSWORD, password);
    }

    /** Returns the equipment type id. */
    public String getEqId() {
        return (String) get(A_EQID);
    }

    /** Sets the equipment type id. */
    public void setEqId(String eqId) {
        put(A_EQID, eqId);
    }

    /** Returns the request timeout in ms, -1 if not set. */
    public int getTimeout() {
        return getInt(A_TIMEOUT, -1);
    }

    /** Sets the request timeout in ms. */
    public void setTimeout(int timeout) {
        put(A_TIMEOUT, Integer.valueOf(timeout));
    }

    /** Returns the number of request retries, -1 if not set. */
    public int getRetries() {
        return getInt(A_RETRIES, -1);
    }

    /** Sets the number of request retries. */
    public void setRetries(int retries) {
        put(A_RETRIES, Integer.valueOf(retries));
    }

    /** Returns the ping timeout in ms, -1 if not set. */
    public int getPingTimeout() {
        return getInt(A_PING_TIMEOUT, -1);
    }

    /** Returns the number of ping retries, -1 if not set. */
    public int getPingRetries() {
        return getInt(A_PING_RETRIES, -1);
    }
}
