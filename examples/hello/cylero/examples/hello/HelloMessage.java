/*
 * Text message of the example plugin, with the sender's name and instance id.
 */
package cylero.examples.hello;

import cylero.models.Messages.Message;

public class HelloMessage extends Message {

    private static final long serialVersionUID = 1L;

    final String fromInstanceId;
    final String fromName;
    final String text;

    HelloMessage(String fromInstanceId, String fromName, String text) {
        this.fromInstanceId = fromInstanceId;
        this.fromName = fromName;
        this.text = text;
    }
}
