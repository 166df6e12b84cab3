/*
 * Builds the Portuguese UI labels for the destination choice and a one-line summary of how a
 * message will be sent.
 */
package cylero.application.messaging;

/**
 * Application layer: UI strings describing the message destination and send mode.
 */
public final class MessagingDestinationUi {

    public static final String EVERYONE_IN_ROOM = "Todos na sala";
    public static final String SINGLE_PERSON = "Para uma pessoa (IP)";
    private static final String PRIVATE_TCP_SUMMARY =
            "Conversa só entre vocês (TCP privado)";

    private MessagingDestinationUi() {
    }

    public static String summarizeSendMode(boolean everyoneInRoom, TransportMode mode, boolean privateTcp) {
        // Private TCP to one person overrides the mode, so it wins even when mode is null;
        // otherwise a null mode yields an empty summary.
        if (!everyoneInRoom && privateTcp) {
            return PRIVATE_TCP_SUMMARY;
        }
        if (mode == null) {
            return "";
        }
        return mode.describeForUi(everyoneInRoom);
    }
}
