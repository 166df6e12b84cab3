/*
 * Kinds of status reported by an InfoMessage.
 */
package cylero.models.Messages;

public enum InfoType 
{
    CONNECTION_REJECTED,
    RECEIVER_NOT_FOUND,
    MESSAGE_REJECTED,
    INTERNAL_ERROR,
    CONNECTION_CLOSED
}
