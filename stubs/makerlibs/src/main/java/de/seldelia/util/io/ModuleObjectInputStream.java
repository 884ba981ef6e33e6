/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads Java-serialized objects inside NetBeans module class loaders: classes are resolved with
 * this library's loader first, then with the thread's context loader, then as the JDK would.
 */
public class ModuleObjectInputStream extends ObjectInputStream {

    public ModuleObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        try {
            return Class.forName(name, false, ModuleObjectInputStream.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context != null) {
                try {
                    return Class.forName(name, false, context);
                } catch (ClassNotFoundException ignored) {
                    // fall through to the default (also handles primitive types)
                }
            }
            return super.resolveClass(desc);
        }
    }
}
