/*
 * ObjectInputStream that resolves classes through a plugin's class loader, falling back to the
 * default resolution for classes that loader does not know.
 */
package cylero.control.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

final class PluginObjectInputStream extends ObjectInputStream {

    private final ClassLoader classLoader;

    PluginObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
        super(in);
        this.classLoader = classLoader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }
}
