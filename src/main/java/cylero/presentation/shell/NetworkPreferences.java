/*
 * Reads and writes the user's network settings (name, port, TTL, egress mode) as java.util.prefs
 * entries in the user node of LoginDialog's package, so they persist between runs. TTL is clamped
 * to MIN_TTL..MAX_TTL on both load and save. Egress modes are stored as short text codes that
 * toCode and fromCode convert.
 */
package cylero.presentation.shell;

import java.util.prefs.Preferences;

/**
 * Preferências de rede (nome, porta, TTL, saída por interface) na subárvore
 * de {@link LoginDialog}.
 */
public final class NetworkPreferences {
    public static final String PREF_NOME = "lastUserName";
    public static final String PREF_PORTA = "lastPort";
    public static final String PREF_TTL = "lastTtl";
    public static final String PREF_EGRESS = "lastEgress";

    public static final int DEFAULT_PORT = 5000;
    public static final int DEFAULT_TTL = 1;
    public static final int MIN_TTL = 1;
    public static final int MAX_TTL = 32;

    private static final Preferences PREFS = Preferences.userNodeForPackage(LoginDialog.class);

    private NetworkPreferences() {
    }

    public static String loadName() {
        // With nothing saved, the OS account name from user.name is offered, or an empty string
        // when that property is absent.
        String fallback = System.getProperty("user.name");
        return PREFS.get(PREF_NOME, fallback == null ? "" : fallback);
    }

    public static int loadPort() {
        // The stored port is returned as is, with no range check.
        return PREFS.getInt(PREF_PORTA, DEFAULT_PORT);
    }

    public static int loadTtl() {
        return clampTtl(PREFS.getInt(PREF_TTL, DEFAULT_TTL));
    }

    /**
     * E.g. 0 becomes 1, 40 becomes 32, and 8 stays 8.
     */
    public static int clampTtl(int ttl) {
        if (ttl < MIN_TTL) {
            return MIN_TTL;
        }
        if (ttl > MAX_TTL) {
            return MAX_TTL;
        }
        return ttl;
    }

    public static LocalNetworkInfo.EgressMode loadEgress() {
        return fromCode(PREFS.get(PREF_EGRESS, "auto"));
    }

    /**
     * Aplica a saída persistida antes de criar os sockets.
     */
    public static void applyEgressBeforeSockets() {
        // The mode is process-wide, so every later LocalNetworkInfo lookup uses the saved choice.
        LocalNetworkInfo.setEgressMode(loadEgress());
    }

    public static void saveName(String name) {
        PREFS.put(PREF_NOME, name);
    }

    public static void savePort(int port) {
        PREFS.putInt(PREF_PORTA, port);
    }

    public static void saveTtl(int ttl) {
        PREFS.putInt(PREF_TTL, clampTtl(ttl));
    }

    public static void saveEgress(LocalNetworkInfo.EgressMode mode) {
        PREFS.put(PREF_EGRESS, toCode(mode));
    }

    public static String toCode(LocalNetworkInfo.EgressMode mode) {
        if (mode == LocalNetworkInfo.EgressMode.WIRED) {
            return "wired";
        }
        if (mode == LocalNetworkInfo.EgressMode.WIRELESS) {
            return "wireless";
        }
        // Null and AUTO both map to "auto".
        return "auto";
    }

    public static LocalNetworkInfo.EgressMode fromCode(String code) {
        if ("wired".equals(code)) {
            return LocalNetworkInfo.EgressMode.WIRED;
        }
        if ("wireless".equals(code)) {
            return LocalNetworkInfo.EgressMode.WIRELESS;
        }
        // Null or unknown codes fall back to AUTO, so a missing or unexpected entry never fails.
        return LocalNetworkInfo.EgressMode.AUTO;
    }
}
