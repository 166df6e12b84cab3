/*
 * Sends and parses a small status message made of an InfoType and a text. sendSystemInfo builds
 * one and writes its serialized bytes to a TCP connection, logging a send failure instead of
 * throwing. parseSystemInfo reads bytes back under a class filter and returns an InfoMessage, or
 * null for anything else.
 */
package cylero.models.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.net.tcp.TcpConnection;

public class InfoMessage extends Message
{
    /**
     * Admits classes directly in cylero.models.Messages, which covers InfoType, plus java.base;
     * any other class is rejected.
     */
    private static final ObjectInputFilter INFO_FILTER =
            ObjectInputFilter.Config.createFilter("cylero.models.Messages.*;java.base/*;!*");

    private final InfoType type;
    private final String message;
    
    public InfoMessage(String message, InfoType type)
    {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public InfoType getType() {
        return type;
    }
    
    public static void sendSystemInfo(TcpConnection connection, InfoType type, String description)
    {
        try 
        {
            InfoMessage info = new InfoMessage(description, type);
            connection.send(info.toByteArray());
        }
        catch (IOException ex) 
        {
            Logger.getLogger(InfoMessage.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    public static InfoMessage parseSystemInfo(byte[] bytes)
    {
        try 
        {
            try(var bis = new ByteArrayInputStream(bytes))
            {
                try(var ois = new ObjectInputStream(bis)) 
                {
                    ois.setObjectInputFilter(INFO_FILTER);
                    var object = ois.readObject();
                    
                    // Any other successfully read object gives null rather than a cast failure.
                    if(!(object instanceof InfoMessage))
                    {
                        return null;
                    }
                    
                    return (InfoMessage)object;
                }
            }
        } 
        catch (ClassNotFoundException e) 
        {
            // Not an InfoMessage payload; treated as no info
        }
        catch (IOException ex) 
        {
            // Filter rejections arrive here as InvalidClassException; like corrupt input, they are
            // logged at FINE and give null.
            Logger.getLogger(InfoMessage.class.getName()).log(Level.FINE, null, ex);
        }
        
        return null;
    }
}
