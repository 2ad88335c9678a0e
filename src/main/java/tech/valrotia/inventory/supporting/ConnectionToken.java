/*
 * Builds Thrift connection tokens for two remote services, Inventory and Accounting. The public
 * generate overloads fill in missing credentials from Configuration.Temporary and, for Inventory,
 * the session id from the shared InventoryManager options. They then call the private generate,
 * which adds a fixed service name, an API version string prefixed with "0.7-" and the shared
 * device id. Every token also gets a new SecurityToken, a SHA-256 digest salted with the current
 * time in seconds. That SecurityToken always hashes the name "Inventory", even for Accounting
 * tokens.
 */
package tech.valrotia.inventory.supporting;

import asap.api.thrift.Credentials;
import asap.api.thrift.SecurityToken;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.tools.DeviceManager;

public final class ConnectionToken {
    private ConnectionToken() {}

    private static Credentials getDefaultCredentials() {
        // The cast throws ClassCastException if something other than Credentials is stored under
        // this key.
        return (Credentials) Configuration.Temporary.get(Configuration.Temporary.KEY_CREDENTIALS);
    }

    private static asap.api.thrift.ConnectionToken generate(Credentials credentials, String targetService, String apiVersion, String sessionId) {
        return new asap.api.thrift.ConnectionToken(
                generateSecurityToken(),
                targetService,
                "0.7-" + apiVersion,
                DeviceManager.getShared().getDeviceId())
                .setCredentials(credentials)
                .setSession(sessionId);
    }

    private static SecurityToken generateSecurityToken() {
        String deviceId = DeviceManager.getShared().getDeviceId().toUpperCase();
        String serviceName = "Inventory".toLowerCase();

        // The inner hash is SHA-256 over the upper-cased device id followed by "inventory", so a
        // device id "ab12" hashes the text "AB12inventory".
        byte[] token = DigestUtils.sha256(deviceId + serviceName);

        // The salt is Unix time in whole seconds as decimal text, so 12345678 ms becomes "12345".
        // The token then changes once per second.
        String salt = Long.toString(System.currentTimeMillis() / 1000);
        byte[] saltBytes = StringUtils.getBytesUtf8(salt);

        // The key is the 32-byte inner hash followed by the UTF-8 salt bytes. The final digest
        // hashes this joined array, and the salt is also sent in plain form beside it.
        byte[] key = new byte[token.length + saltBytes.length];
        System.arraycopy(token, 0, key, 0, token.length);
        System.arraycopy(saltBytes, 0, key, token.length, saltBytes.length);

        byte[] digest = DigestUtils.sha256(key);

        return new SecurityToken(
                ByteBuffer.wrap(digest),
                ByteBuffer.wrap(saltBytes),
                "Inventory");
    }

    public static final class Inventory {
        private Inventory() {}

        private static String getDefaultSessionId() {
            return InventoryManager.getShared().getOptions().getConnectionSessionId();
        }

        /**
         * All overloads lead to the two-argument form and take defaults only for the arguments
         * left out.
         */
        public static asap.api.thrift.ConnectionToken generate() {
            return generate(getDefaultCredentials());
        }

        public static asap.api.thrift.ConnectionToken generate(String sessionId) {
            return generate(getDefaultCredentials(), sessionId);
        }

        public static asap.api.thrift.ConnectionToken generate(Credentials credentials) {
            return generate(credentials, getDefaultSessionId());
        }

        public static asap.api.thrift.ConnectionToken generate(Credentials credentials, String sessionId) {
            return ConnectionToken.generate(
                    credentials,
                    "Inventory",
                    "0.31",
                    sessionId);
        }
    }

    public static final class Accounting {
        private Accounting() {}

        public static asap.api.thrift.ConnectionToken generate() {
            return generate(getDefaultCredentials());
        }

        /**
         * Accounting tokens carry no session id, and no overload here lets the caller set one.
         */
        public static asap.api.thrift.ConnectionToken generate(Credentials credentials) {
            return ConnectionToken.generate(
                    credentials,
                    "Accounting",
                    "0.1",
                    null);
        }
    }
}
