package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Accumulates bytes from mixed values and produces a SHA hex digest; the hash depends on the order
 * of add calls.
 */
public class HashUtil {
    /**
     * Calculates the hash of the given list of bytes
     * 
     * @param p_Bytes List of bytes
     * @return The sha1 of the given byte list as hexadecimal chars
     */
    public static String getHexHash(byte[] p_Bytes) throws NoSuchAlgorithmException {
        // "SHA" resolves to SHA-1, giving 20 bytes and so 40 hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(p_Bytes);
        byte[] byteHash = md.digest();
        return toHex(byteHash);
    }

    /**
     * Calculates the hash of the given list of bytes
     * 
     * @param p_ByteList List of bytes
     * @return The sha1 of the given byte list as hexadecimal chars
     */
    public static String getHexHash(List<Byte> p_ByteList) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[p_ByteList.size()];
        for (int i = 0; i < p_ByteList.size(); i++) {
            bytes[i] = p_ByteList.get(i).byteValue();
        }
        return getHexHash(bytes);
    }

    /**
     * Creates a HashUtil
     * 
     * @return A HashUtil
     */
    public static HashUtil builder() {
        return new HashUtil();
    }

    /**
     * Translates a byte array to a hex string
     * 
     * @param p_Bytes Bytes to translate
     * @return String representing the hex representation
     */
    public static String toHex(byte[] p_Bytes) {
        // Signum 1 makes the bytes read as unsigned, so a leading 0xFF does not produce a negative
        // number.
        BigInteger bi = new BigInteger(1, p_Bytes);
        // Width is twice the byte count, zero-padded, keeping leading zero bytes; for 20 bytes the
        // format is "%040X".
        return String.format(new StringBuilder("%0").append(p_Bytes.length << 1).append("X").toString(), bi);
    }

    private final List<Byte> m_Bytes = Lists.newArrayList();

    private HashUtil() {}

    /**
     * Collects bytes to calculate the hash that represents these objects.
     * 
     * @param p_Bytes The byte array to add.
     * @return This.
     */
    public HashUtil add(Byte... p_Bytes) {
        for (Byte b : p_Bytes) {
            if (b != null) {
                m_Bytes.add(b);
            }
        }
        return this;
    }

    /**
     * Collects bytes to calculate the hash that represents these objects.
     * 
     * @param p_Colors The colors to add.
     * @return This.
     */
    public HashUtil add(Color... p_Colors) {
        for (Color c : p_Colors) {
            if (c != null) {
                // The int components go through add(Number...), so each is hashed as its decimal
                // text; 255 adds the bytes of "255", not a single byte.
                add(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
            }
        }
        return this;
    }

    /**
     * Collects bytes to calculate the hash that represents these objects.
     * 
     * @param p_Numbers The numbers to add.
     * @return This.
     */
    public HashUtil add(Number... p_Numbers) {
        for (Number n : p_Numbers) {
            if (n != null) {
                add(n.toString());
            }
        }
        return this;
    }

    /**
     * Collects bytes to calculate the hash that represents these objects.
     * 
     * @param p_Colors The colors to add.
     * @return This.
     */
    public HashUtil add(org.eclipse.swt.graphics.Color... p_Colors) {
        for (org.eclipse.swt.graphics.Color c : p_Colors) {
            if (c != null) {
                // SWT colors carry no alpha, so only red, green and blue are added.
                add(c.getRed(), c.getGreen(), c.getBlue());
            }
        }
        return this;
    }

    /**
     * Collects bytes to calculate the hash that represents these objects.
     * 
     * @param p_Strings The strings to add.
     * @return This.
     */
    public HashUtil add(String... p_Strings) {
        for (String s : p_Strings) {
            // Null and empty strings add nothing, so they hash the same as being left out.
            if (!Strings.isNullOrEmpty(s)) {
                // getBytes uses the platform default charset, so non-ASCII text can hash
                // differently on another platform.
                m_Bytes.addAll(Arrays.asList(ArrayUtils.toObject(s.getBytes())));
            }
        }
        return this;
    }

    /**
     * Immutable view of the collected bytes.
     * 
     * @return This view
     */
    public ImmutableList<Byte> byteList() {
        // Returns a copy; later add calls do not change it.
        return ImmutableList.copyOf(m_Bytes);
    }

    /**
     * Creates the hexadecimal hash based on the bytes.
     * 
     * @return the hash, or null if no hash algorithm is supported
     */
    public String create() {
        // An empty collection still yields the digest of zero bytes.
        try {
            return getHexHash(m_Bytes);
        } catch (NoSuchAlgorithmException e) {
            // Using java with a hash algorithm which is not supported should not happen.
            return null;
        }
    }

}
