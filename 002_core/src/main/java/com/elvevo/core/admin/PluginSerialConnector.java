/*
 * Connects a plugin to a device over a serial port. connect() lists the ports and sends their
 * descriptive names to the terminal so the user can choose one. selectPort then picks the matching
 * port and opens it on a background thread, which notifies the plugin once the port is open. The
 * stream getters and close() act on the chosen port, and connect must come before selectPort
 * because only connect fills allPorts.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.CoreMessage;
import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

class PluginSerialConnector implements PluginConnector {
    private final JavaTerminal terminal;
    private ConnectionListener connectionListener;
    private SerialPort comPort;
    private Plugin plugin;
    private ArrayList<SerialPort> allPorts;

    PluginSerialConnector(JavaTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void connect() {
        // Kept so selectPort can map the chosen name back to a SerialPort; each connect() replaces
        // the list.
        allPorts = new ArrayList<>(Arrays.asList(SerialPort.getCommPorts()));
        ArrayList<String> ports = allPorts.stream().map(SerialPort::getDescriptivePortName).collect(Collectors.toCollection(ArrayList::new));
        terminal.sendSelectSerialRequired(ports);
    }

    @Override
    public void close() {
        if (connectionListener != null) {
            connectionListener.stop();
        }
    }

    @Override
    public void initialise(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public InputStream getInputStream() {
        if (comPort != null) {
            return comPort.getInputStream();
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        if (comPort != null) {
            return comPort.getOutputStream();
        }
        return null;
    }

    @Override
    public void selectPort(String port) {
        for (SerialPort aPort : allPorts) {
            // Matches by substring and takes the first hit in enumeration order; with no match
            // nothing is opened and no message is sent.
            if (aPort.getDescriptivePortName().contains(port)) {
                comPort = aPort;
                connectionListener = new ConnectionListener();
                connectionListener.start();
                break;
            }
        }
    }

    private class ConnectionListener implements Runnable {

        private Thread connectionListener;

        @Override
        public void run() {
            // On failure the user is told and the plugin is never notified.
            if (!comPort.openPort()) {
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                return;
            }
            comPort.setBaudRate(1152000);
            plugin.readyToConnectToDevice();
        }

        void start() {
            if (this.connectionListener == null) {
                this.connectionListener = new Thread(this);
                this.connectionListener.start();
            }
        }

        /**
         * Only closes the port; the thread ends by itself when run returns.
         */
        void stop() {
            if (comPort != null) {
                comPort.closePort();
            }
        }
    }
}
