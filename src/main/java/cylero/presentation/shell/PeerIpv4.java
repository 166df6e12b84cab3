/*
 * Converts addresses and user-typed hosts into dotted IPv4 text when they carry an IPv4 address.
 * Any other address is returned as its host string without the zone suffix. normalize resolves the
 * text first and falls back to the trimmed input when resolution fails.
 */
package cylero.presentation.shell;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public final class PeerIpv4 {

    private PeerIpv4() {}

    /** Dotted IPv4 host when the address carries one; otherwise the host address without zone id. */
    public static String fromInetAddress(InetAddress address) {
        if (address == null) {
            return "";
        }
        // A plain IPv4 address already prints in dotted form.
        if (address instanceof Inet4Address) {
            return address.getHostAddress();
        }
        if (address instanceof Inet6Address inet6 && inet6.isIPv4CompatibleAddress()) {
            byte[] raw = address.getAddress();
            if (raw.length == 16) {
                return ipv4FromBytes(raw, 12);
            }
        }
        byte[] raw = address.getAddress();
        if (raw.length == 16 && isIpv4Mapped(raw)) {
            return ipv4FromBytes(raw, 12);
        }
        // An IPv6 address with no embedded IPv4 keeps its own form, minus any "%scope" part.
        return stripZoneId(address.getHostAddress());
    }

    /** Parse user-entered host (IPv4 or resolvable name) to dotted IPv4 when possible. */
    public static String normalize(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String trimmed = stripZoneId(text.trim());
        try {
            // InetAddress.getByName accepts literals and names alike, so a name that resolves to
            // IPv4 comes back as dotted text.
            return fromInetAddress(InetAddress.getByName(trimmed));
        } catch (Exception ex) {
            // Unresolvable input is returned as typed (trimmed, zone removed), so callers still
            // get something to show.
            return trimmed;
        }
    }

    private static boolean isIpv4Mapped(byte[] raw) {
        // Checks the standard IPv4-mapped prefix: ten zero bytes followed by two 0xff bytes.
        return raw[0] == 0 && raw[1] == 0 && raw[2] == 0 && raw[3] == 0
            && raw[4] == 0 && raw[5] == 0 && raw[6] == 0 && raw[7] == 0
            && raw[8] == 0 && raw[9] == 0 && raw[10] == (byte) 0xff && raw[11] == (byte) 0xff;
    }

    private static String ipv4FromBytes(byte[] raw, int offset) {
        // Masking with 0xff turns Java's signed bytes into 0–255; without it, byte -64 would print
        // as -64 instead of 192.
        return (raw[offset] & 0xff) + "." + (raw[offset + 1] & 0xff) + "."
            + (raw[offset + 2] & 0xff) + "." + (raw[offset + 3] & 0xff);
    }

    private static String stripZoneId(String host) {
        if (host == null) {
            return "";
        }
        // Everything from the first '%' on is dropped; for example, "fe80::1%eth0" becomes
        // "fe80::1".
        int zone = host.indexOf('%');
        return zone >= 0 ? host.substring(0, zone) : host;
    }
}
