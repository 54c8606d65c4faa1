package com.elvevo.core.admin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport (serial port, Bluetooth) between a plug-in and its device.
 */
public interface PluginConnector {

    /**
     * PluginManager creates a serial connector for USB and a Bluetooth connector otherwise.
     */
    void connect();

    void close();

    void initialise(Plugin plugin);

    InputStream getInputStream();

    OutputStream getOutputStream();

    void selectPort(String port);
}
