/*
 * Signs, checks and authorises Hawk operations with a shared key read from a properties file. init
 * must run first to load the configuration; encrypt, decrypt and authorize each call initialize,
 * which throws until a configuration is loaded and otherwise marks the framework secure. encrypt
 * serializes the configured user with the operation and appends a 32-byte digest. decrypt splits
 * off that digest, recomputes it and only then deserializes with the filtered reader. authorize
 * compares an operation's severity with the limit configured for the sender.
 */
package COM.TIBCO.hawk.console.security;

import COM.TIBCO.hawk.util.serialize.Serialization;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

/**
 * Hawk's security framework. Not secure until initialised with a
 * configuration (a properties file): "user" is who this side acts as, "key" the
 * secret shared by consoles and agents, "USER.severity" the highest operation
 * severity (1 info, 2 action, 3 action and info) that USER may call.
 * A packed operation is the serialized user and operation followed by the
 * SHA-256 digest of them and the key.
 */
public class HsFramework
{
    /**
     * Null until init succeeds; init replaces it only after the new file was read and sets both
     * user and key, so a failed init keeps the previous configuration.
     */
    private static Properties _config;
    private static boolean _secure = false;

    public static boolean isSecure()
    {
        return _secure;
    }

    public static void init(String configFile) throws HsFrameworkException
    {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(configFile)) {
            config.load(in);
        } catch (IOException e) {
            throw new HsFrameworkException("Unable to read " + configFile + ": " + e);
        }
        if (config.getProperty("user") == null || config.getProperty("key") == null)
            throw new HsFrameworkException(configFile + " must set user and key");
        _config = config;
    }

    public static void initialize() throws HsFrameworkException
    {
        if (_config == null)
            throw new HsFrameworkException("not initialised with a configuration");
        _secure = true;
    }

    private static byte[] digest(byte[] data) throws HsFrameworkException
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            // Hashes the data first and the UTF-8 key bytes last, so the 32-byte SHA-256 sum
            // depends on both.
            return md.digest(_config.getProperty("key").getBytes("UTF-8"));
        } catch (Exception e) {
            throw new HsFrameworkException("digest: " + e);
        }
    }

    public static HsPackedOperation encrypt(HsOperation op) throws HsException, HsFrameworkException
    {
        initialize();
        try {
            byte[] data = Serialization.serialize(new HsUnpackedOperation(_config.getProperty("user"), op), false);
            byte[] sum = digest(data);
            byte[] packed = Arrays.copyOf(data, data.length + sum.length);
            System.arraycopy(sum, 0, packed, data.length, sum.length);
            return new HsPackedOperation(packed);
        } catch (IOException e) {
            throw new HsException("pack: " + e);
        }
    }

    public static HsUnpackedOperation decrypt(HsPackedOperation pack) throws HsException, HsFrameworkException
    {
        initialize();
        // The last 32 bytes are the digest, e.g. a 132-byte pack gives 100 data bytes; a pack of
        // 32 bytes or fewer gives n <= 0 and is refused before any deserialization, and Math.max
        // keeps copyOf from a negative length.
        int n = pack.contents.length - 32;
        byte[] data = Arrays.copyOf(pack.contents, Math.max(n, 0));
        if (n <= 0 || !Arrays.equals(digest(data), Arrays.copyOfRange(pack.contents, n, n + 32)))
            throw new HsException("operation not signed with this domain's key");
        try {
            return (HsUnpackedOperation) Serialization.deserialize(data, true);
        } catch (Exception e) {
            throw new HsException("unpack: " + e);
        }
    }

    public static boolean authorize(String id, HsOperation op) throws HsException, HsFrameworkException
    {
        initialize();
        // A user with no USER.severity entry gets 0, so any operation of severity 1 or more is
        // refused; with ops.severity=2, severities 1 and 2 pass and 3 fails, and a non-numeric
        // value makes parseInt throw NumberFormatException.
        return op.severity <= Integer.parseInt(_config.getProperty(id + ".severity", "0"));
    }
}
