/*
 * Picks which local network interface and IPv4 address the application treats as its own, under a
 * process-wide egress mode: automatic, wired or wireless. selectInterface scans interfaces that
 * are up, not loopback, not virtual and carry a non-loopback IPv4. It classifies each one as wired
 * or wireless from name tokens and returns the best match by preference. The address helpers then
 * read an IPv4 from that interface, favouring one that starts with APIPA_PREFIX. The mode is one
 * static volatile field, so setEgressMode affects every later lookup on any thread, including
 * isLocalIpv4's check of whether an address belongs to this machine.
 */
package cylero.presentation.shell;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Escolha de interface de rede (automático, cabeada ou sem fio).
 */
public final class LocalNetworkInfo {
    public enum EgressMode {
        AUTO,
        WIRED,
        WIRELESS
    }

    private static final String APIPA_PREFIX = "169.254.";
    /**
     * Shared by all callers and volatile, so a mode set on one thread is seen by others without
     * locking; it stays AUTO until setEgressMode is called.
     */
    private static volatile EgressMode egressMode = EgressMode.AUTO;

    private LocalNetworkInfo() {
    }

    public static void setEgressMode(EgressMode mode) {
        // Null is normalised to AUTO, so the field never holds null.
        egressMode = mode == null ? EgressMode.AUTO : mode;
    }

    public static EgressMode getEgressMode() {
        return egressMode;
    }

    /**
     * AUTO always counts as usable because it can fall back to any candidate; a specific mode is
     * usable only while a matching interface exists right now.
     */
    public static boolean canUse(EgressMode mode) {
        if (mode == null || mode == EgressMode.AUTO) {
            return true;
        }
        return selectInterface(mode) != null;
    }

    public static NetworkInterface preferredNetworkInterface() {
        return selectInterface(egressMode);
    }

    public static NetworkInterface selectInterface(EgressMode mode) {
        EgressMode effective = mode == null ? EgressMode.AUTO : mode;
        try {
            NetworkInterface wiredApipa = null;
            NetworkInterface wiredOther = null;
            NetworkInterface wireless = null;
            NetworkInterface fallback = null;
            // Only the first interface of each class is kept, in enumeration order, so later
            // matches of the same class are ignored.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!isCandidateInterface(ni)) {
                    continue;
                }
                // The first candidate of any kind is remembered so AUTO still returns something
                // when no interface is recognised as wired or wireless.
                if (fallback == null) {
                    fallback = ni;
                }
                // Wired interfaces are split by whether they carry an APIPA-prefixed IPv4; that
                // group is preferred over other wired ones in both WIRED and AUTO.
                Kind kind = classify(ni);
                if (kind == Kind.WIRED) {
                    if (hasApipaIpv4(ni)) {
                        if (wiredApipa == null) {
                            wiredApipa = ni;
                        }
                    } else if (wiredOther == null) {
                        wiredOther = ni;
                    }
                } else if (kind == Kind.WIRELESS) {
                    if (wireless == null) {
                        wireless = ni;
                    }
                }
            }
            // WIRED and WIRELESS never fall back to another kind: with no match they return null,
            // which canUse then reports as unusable.
            if (effective == EgressMode.WIRED) {
                return wiredApipa != null ? wiredApipa : wiredOther;
            }
            if (effective == EgressMode.WIRELESS) {
                return wireless;
            }
            if (wiredApipa != null) {
                return wiredApipa;
            }
            if (wiredOther != null) {
                return wiredOther;
            }
            if (wireless != null) {
                return wireless;
            }
            return fallback;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String describeActiveInterface() {
        NetworkInterface ni = preferredNetworkInterface();
        if (ni == null) {
            return "nenhuma interface";
        }
        String ip = bestIpv4OnInterface(ni);
        return ni.getName() + " · " + (ip == null ? "—" : ip);
    }

    public static InetAddress bestLocalInet4Address() {
        try {
            NetworkInterface ni = preferredNetworkInterface();
            if (ni == null) {
                return null;
            }
            String ip = bestIpv4OnInterface(ni);
            // The text is an IPv4 literal taken from the interface, so getByName only parses it.
            return ip == null ? null : InetAddress.getByName(ip);
        } catch (Exception ex) {
            return null;
        }
    }

    private enum Kind {
        WIRED,
        WIRELESS,
        OTHER
    }

    /**
     * An interface matching both token sets counts as wireless; e.g. name "wlp3s0" with a display
     * name containing "Ethernet" gives WIRELESS. Matching neither gives OTHER, which is only ever
     * used as the fallback.
     */
    private static Kind classify(NetworkInterface ni) {
        String name = ni.getName();
        String display = ni.getDisplayName();
        boolean wireless = isWirelessInterface(name, display);
        boolean wired = isWiredInterface(name, display);
        if (wireless && !wired) {
            return Kind.WIRELESS;
        }
        if (wired && !wireless) {
            return Kind.WIRED;
        }
        if (wireless) {
            return Kind.WIRELESS;
        }
        return Kind.OTHER;
    }

    public static boolean isWiredInterface(String name, String displayName) {
        return matchesWiredToken(name) || matchesWiredToken(displayName);
    }

    public static boolean isWirelessInterface(String name, String displayName) {
        return matchesWirelessToken(name) || matchesWirelessToken(displayName);
    }

    /**
     * Lowercased with Locale.ROOT so matching does not depend on the default locale; short system
     * names match by prefix and display names by the "ethernet" substring. Null never matches.
     */
    private static boolean matchesWiredToken(String value) {
        if (value == null) {
            return false;
        }
        String n = value.toLowerCase(Locale.ROOT);
        return n.startsWith("eth")
                || n.startsWith("eno")
                || n.startsWith("enp")
                || n.startsWith("ens")
                || n.contains("ethernet");
    }

    /**
     * Prefixes cover short system names; the substrings catch display names such as "Wi-Fi" in any
     * letter case.
     */
    private static boolean matchesWirelessToken(String value) {
        if (value == null) {
            return false;
        }
        String n = value.toLowerCase(Locale.ROOT);
        return n.startsWith("wlan")
                || n.startsWith("wlp")
                || n.startsWith("wl")
                || n.contains("wi-fi")
                || n.contains("wifi")
                || n.contains("wireless");
    }

    private static boolean hasApipaIpv4(NetworkInterface ni) {
        return apipaIpv4OnInterface(ni) != null;
    }

    /**
     * Returns the first non-loopback IPv4 whose text starts with APIPA_PREFIX, or null; errors
     * while reading addresses are swallowed and treated as no match.
     */
    private static String apipaIpv4OnInterface(NetworkInterface ni) {
        try {
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                    String host = addr.getHostAddress();
                    if (host != null && host.startsWith(APIPA_PREFIX)) {
                        return host;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * When an interface has both kinds of address, the APIPA one is reported.
     */
    private static String bestIpv4OnInterface(NetworkInterface ni) {
        String apipa = apipaIpv4OnInterface(ni);
        if (apipa != null) {
            return apipa;
        }
        return firstIpv4OnInterface(ni);
    }

    private static String firstIpv4OnInterface(NetworkInterface ni) {
        try {
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                    return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Tries three sources in turn: the best IPv4 on the preferred interface, then the best on the
     * first candidate of any kind (so WIRED mode without a wired link still yields an address),
     * then InetAddress.getLocalHost. Any exception gives the dash string.
     */
    public static String bestLocalIpv4() {
        try {
            NetworkInterface preferred = preferredNetworkInterface();
            if (preferred != null) {
                String fromPreferred = bestIpv4OnInterface(preferred);
                if (fromPreferred != null) {
                    return fromPreferred;
                }
            }
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!isCandidateInterface(ni)) {
                    continue;
                }
                String ip = bestIpv4OnInterface(ni);
                if (ip != null) {
                    return ip;
                }
            }
            InetAddress local = InetAddress.getLocalHost();
            return local.getHostAddress();
        } catch (Exception ex) {
            return "—";
        }
    }

    /**
     * A SocketException from the state checks rejects the interface; the final check makes every
     * candidate carry at least one non-loopback IPv4.
     */
    private static boolean isCandidateInterface(NetworkInterface ni) {
        if (ni == null) {
            return false;
        }
        try {
            if (!ni.isUp() || ni.isLoopback()) {
                return false;
            }
        } catch (SocketException ex) {
            return false;
        }
        if (ni.isVirtual() || isVirtualInterfaceName(ni.getName())) {
            return false;
        }
        return bestIpv4OnInterface(ni) != null;
    }

    /**
     * Null names are rejected as virtual; only the system name is checked, case-insensitively.
     */
    private static boolean isVirtualInterfaceName(String name) {
        if (name == null) {
            return true;
        }
        String n = name.toLowerCase(Locale.ROOT);
        return n.equals("lo")
                || n.startsWith("docker")
                || n.startsWith("br-")
                || n.startsWith("veth")
                || n.startsWith("vir")
                || n.contains("wsl")
                || n.startsWith("tailscale");
    }

    public static boolean isLocalIpv4(String ip) {
        if (ip == null || ip.isBlank()) {
            return false;
        }
        String trimmed = ip.trim();
        if ("127.0.0.1".equals(trimmed) || "localhost".equalsIgnoreCase(trimmed)) {
            return true;
        }
        try {
            // getByName may perform a name lookup for a host name; failures land in the catch
            // below.
            String canonical = InetAddress.getByName(trimmed).getHostAddress();
            if ("127.0.0.1".equals(canonical)) {
                return true;
            }
            if (canonical.equals(bestLocalIpv4())) {
                return true;
            }
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!(addr instanceof Inet4Address)) {
                        continue;
                    }
                    if (canonical.equals(addr.getHostAddress())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ignored) {
            // If resolution or enumeration fails, only an exact textual match with bestLocalIpv4
            // counts as local.
            return trimmed.equals(bestLocalIpv4());
        }
    }
}
