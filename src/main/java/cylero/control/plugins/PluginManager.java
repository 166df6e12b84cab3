/*
 * Loads plugin JARs from the program's plugins directory and keeps each discovered plugin paired
 * with its JAR's class loader. It then routes traffic to those plugins. loadPlugins must run
 * first: until it adds entries, handleMessage drops every payload and the lookup-based handlers
 * find no plugin. handleMessage decodes a serialized Message by trying each plugin's loader in
 * load order, then hands the message to the plugins that subscribe to it. The connection handlers
 * look a plugin up by identifier and forward the connection, bytes or close event to it.
 * loadedPlugins and loadedJars are shared state written only by loadPlugins.
 */
package cylero.control.plugins;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.Main;
import cylero.api.plugin.PluginWorkspace;
import cylero.control.ConnectionManager;
import cylero.errors.ErrorCode;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.net.tcp.TcpConnection;
import cylero.platform.CyleroHome;
import cylero.plugins.store.PluginMetadataWriter;

public class PluginManager
{
    /**
     * Kept in load order, which decides whose loader decodes a message first and which plugin wins
     * when two share an identifier.
     */
    private final List<LoadedPlugin> loadedPlugins = new ArrayList<>();
    /**
     * JAR file names, not full paths, that already produced a plugin; later loadPlugins calls skip
     * these, so only new JARs load.
     */
    private final HashSet<String> loadedJars = new HashSet<>();
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final PluginMetadataWriter metadataWriter = new PluginMetadataWriter();
    /** Program and java.base classes; each plugin's own classes are allowed beside them. */
    private static final ObjectInputFilter MESSAGE_FILTER =
            ObjectInputFilter.Config.createFilter("cylero.**;java.base/*;!*");
    
	public void handleMessage(byte[] msg) 
	{
        Message message = null;
        
        // Each loader is tried in turn and the first that yields a Message wins; with no plugins
        // loaded the loop never runs and the payload is dropped.
        for(LoadedPlugin loadedPlugin : loadedPlugins)
        {
            message = deserialize(msg, loadedPlugin.getClassLoader());
            
            if(message != null)
            {
                break;
            }
        }
        
        if(message == null)
        {
            return;
        }
        
        
        for(LoadedPlugin loadedPlugin : loadedPlugins)
        {
            var plugin = loadedPlugin.getPlugin();
            
            // A plugin that accepts all types gets every public message here; a non-public message
            // still falls through to its type list below.
            if(plugin.receiveAllTypes() && message.isPublic())
            {
                plugin.receiveMessage(message);
            }
            else
            {
                for(var messageType : plugin.getMessages())
                {
                    if(messageType.isInstance(message))
                    {
                        plugin.receiveMessage(message);
                        // Stops at the first matching type, so a plugin listing both a class and
                        // its superclass receives the message once.
                        break;
                    }
                }
            }
        }
	}
    
    /**
     * Linear search by identifier; returns the first plugin with that id, or null when none
     * matches.
     */
    private Plugin getPlugin(String pluginId)
    {
        for(LoadedPlugin loadedPlugin : loadedPlugins)
        {
            if(loadedPlugin.getPlugin().getIdentifier().equals(pluginId))
            {
                return loadedPlugin.getPlugin();
            }
        }
        
        return null;
    }

    public void handleMessageFromConnection(TcpConnection connection, byte[] msg)
    {
        var plugin = getPlugin(connection.getReceiver());
     
        if(plugin == null)
        {
            return;
        }
        
        plugin.receiveBytes(connection, msg);
    }
    
    /**
     * Returns true whenever a plugin with that id exists, whatever receivePrivateConnection itself
     * returns.
     */
    public boolean handleConnection(TcpConnection connection, String receiverId)
    {
        var plugin = getPlugin(receiverId);
        
        if(plugin == null)
        {
            return false;
        }
        
        plugin.receivePrivateConnection(connection);
        
        return true;
    }
    
    public void handleDisconnection(TcpConnection connection, String receiverId)
    {
        var plugin = getPlugin(receiverId);
        
        if(plugin == null)
        {
            return;
        }
        
        plugin.onSocketClosed(connection);
    }


    public List<Plugin> getLoadedPlugins() {
        // Stream.toList gives an unmodifiable snapshot; later loads do not change a list already
        // returned.
        return loadedPlugins.stream().map(LoadedPlugin::getPlugin).toList();
    }

    public void notifyShellTabClosed(String pluginId) {
        // Null or blank ids are ignored before any lookup.
        if (pluginId == null || pluginId.isBlank()) {
            return;
        }
        Plugin plugin = getPlugin(pluginId);
        if (plugin != null) {
            plugin.onShellTabClosed();
        }
    }

    public void loadPlugins(ConnectionManager connectionManager, Function<Plugin, PluginWorkspace> workspaceFactory) 
    {
        var pluginDir = CyleroHome.get().pluginsDirectory().toFile();
        // listFiles returns null when the directory is missing or unreadable, and the check below
        // treats that like an empty directory.
        var jarFiles = pluginDir.listFiles((dir, name) -> name.endsWith(".jar"));
        
        if (jarFiles == null || jarFiles.length == 0) 
        {
            System.out.println("No plugins found in the " + pluginDir.getAbsolutePath() + " directory.");
            return;
        }

        for (File file : jarFiles) 
        {
            // The skip is by file name, so a JAR replaced under the same name is not reloaded.
            if(loadedJars.contains(file.getName()))
            {
                continue;
            }

            System.out.println("Discovered plugin package: " + file.getName());

            URLClassLoader classLoader = null;
            try 
            {
                // Each JAR gets its own loader whose parent is the application loader, so plugin
                // classes can resolve the program's API types.
                classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()}, Main.class.getClassLoader());
                var serviceLoader = ServiceLoader.load(Plugin.class, classLoader);

                // One JAR may declare several Plugin services; an exception from any of them ends
                // this JAR's loop but leaves earlier ones loaded.
                for (Plugin plugin : serviceLoader) 
                {
                    var loaded = new LoadedPlugin(plugin, classLoader);
                    PluginWorkspace workspace = workspaceFactory.apply(plugin);
                    // createPlugin runs before registration, so a plugin whose setup throws is
                    // never added to the list.
                    plugin.createPlugin(connectionManager, workspace);
                    loadedPlugins.add(loaded);
                    loadedJars.add(file.getName());
                    // A metadata failure is only logged; the plugin stays loaded.
                    try {
                        metadataWriter.write(plugin, file.toPath());
                    } catch (Exception metaEx) {
                        logger.log(Level.WARNING, "Failed to write plugin metadata for " + file.getName(), metaEx);
                    }
                }
            } 
            catch (Exception e) 
            {
                logger.log(Level.WARNING, "Failed to load plugin " + file.getName() + ": " + ErrorCode.PLUGIN_LOAD_FAILED.getUserMessage(), e);
            }
            // A JAR that gave no plugin keeps no loader, so its file is released.
            if (classLoader != null && !loadedJars.contains(file.getName()))
            {
                try 
                {
                    classLoader.close();
                } 
                catch (IOException e) 
                {
                    logger.log(Level.WARNING, "Failed to close plugin package " + file.getName(), e);
                }
            }
        }
    }

    private Message deserialize(byte[] data, ClassLoader classLoader) 
    {
        try 
        {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            PluginObjectInputStream objectIn = new PluginObjectInputStream(in, classLoader);
            // Classes defined by this plugin's own loader pass outright; everything else,
            // including checks with no class such as array-length or depth checks, goes to
            // MESSAGE_FILTER. A rejected class makes readObject throw InvalidClassException,
            // caught as an IOException below.
            objectIn.setObjectInputFilter(info -> info.serialClass() != null
                    && info.serialClass().getClassLoader() == classLoader
                    ? ObjectInputFilter.Status.ALLOWED : MESSAGE_FILTER.checkInput(info));

            var object = objectIn.readObject();

            if(!(object instanceof Message))
            {
                return null;
            }
            
            return (Message)object;
        } 
        catch (ClassNotFoundException e) 
        {
            // Class not visible through this loader: return null quietly so handleMessage tries
            // the next plugin.
            return null;
        }
        catch (IOException e) 
        {
            // Covers corrupt streams and filter rejections; they are logged and then treated as no
            // message.
            logger.log(Level.SEVERE, "Failed to load plugin package", e);
        }
        
        return null;
    }
}
