package com.elvevo.core;

import java.lang.reflect.Constructor;

/**
 * Creates plug-in instances: the plug-ins (Idtech, Ingenico, ...) are package-private classes of this package.
 */
public final class JavaPluginConnector {

    private JavaPluginConnector() {
    }

    /**
     * @param constructor the plug-in's no-argument constructor
     * @return the new plug-in
     * @throws ReflectiveOperationException if the plug-in cannot be created
     */
    public static Object getPluginInstance(Constructor<?> constructor) throws ReflectiveOperationException {
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
