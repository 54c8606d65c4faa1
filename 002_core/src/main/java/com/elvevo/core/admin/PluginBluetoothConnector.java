/*
 * Finds a Bluetooth device by inquiry and opens a stream connection to it for a plugin. connect()
 * starts a background thread that begins a general inquiry. The discovery callbacks then take a
 * device whose friendly name starts with "PP", stop the inquiry, and search that device for the
 * service given by SPP_UUID. They open the first matching record's URL, store it in the shared
 * connection field and tell the plugin it can connect. The stream getters read that field and
 * close() clears it, so initialise must run before a service is found.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class PluginBluetoothConnector implements PluginConnector {
    private static final String LOG = "Bluepad Connection";
    private static final String SPP_UUID = "0000110100001000800000805F9B34FB";
    private static final int btAttrServiceName = 0x0100;
    /**
     * Set only by the service discovery callback and cleared by closeSocket; null means no link,
     * so both stream getters return null.
     */
    private StreamConnection connection;
    private JavaTerminal terminal;
    private ConnectionListener connectionListener;
    private Plugin plugin;

    PluginBluetoothConnector(JavaTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void connect() {
        // Each call builds a new listener, so the start() guard does not stop a repeated connect()
        // from starting another inquiry thread.
        this.connectionListener = new ConnectionListener();
        this.connectionListener.start();
    }

    @Override
    public void close() {
        if (connectionListener != null) {
            connectionListener.closeSocket();
        }
    }

    @Override
    public void initialise(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public InputStream getInputStream() {
        // Returns null when no link is open, when close cleared it, or when opening the stream
        // fails, so callers must check for null.
        if (connection != null) {
            try {
                return connection.openInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        if (connection != null) {
            try {
                return connection.openOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void selectPort(String port) { }

    private class ConnectionListener implements Runnable {

        private Thread connectionListener;

        @Override
        public void run() {
            try {
                DiscoveryListener listener = new DiscoveryListener() {

                    @Override
                    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
                        try {
                            // getFriendlyName(true) asks the remote device for its name and can
                            // throw IOException; the device is then skipped once the trace is
                            // printed.
                            if (btDevice.getFriendlyName(true).startsWith("PP")) {
                                terminal.log(LOG + "Bluepad device found", LogLevel.LEVEL_INFO);
                                terminal.sendUserMessages(CoreMessage.TRYING_TO_CONNECT);

                                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);

                                UUID uuids[] = new UUID[1];
                                uuids[0] = new UUID(SPP_UUID, false);
                                int[] attrSet = new int[1];
                                attrSet[0] = btAttrServiceName;

                                // Results come back later through servicesDiscovered and
                                // serviceSearchCompleted on this same listener.
                                LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(attrSet, uuids, btDevice, this);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inquiryCompleted(int discType) {
                        terminal.log(LOG + "Device discovery completed", LogLevel.LEVEL_INFO);
                    }

                    @Override
                    public void serviceSearchCompleted(int transID, int respCode) {
                        terminal.log(LOG + "Service discovery completed", LogLevel.LEVEL_INFO);
                    }

                    @Override
                    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
                        // Only the first record is used; the URL requires an authenticated,
                        // encrypted link, and mustBeMaster false lets either side be master.
                        String url = servRecord[0].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
                        if (url != null) {
                            try {
                                terminal.log(LOG + "Trying to connect to " + url, LogLevel.LEVEL_INFO);
                                // The field is assigned before the plugin is told, so the stream
                                // getters already work inside readyToConnectToDevice; a null
                                // plugin throws into the catch and the user sees
                                // DEVICE_NOT_CONNECTED.
                                connection = (StreamConnection) Connector.open(url);
                                plugin.readyToConnectToDevice();
                                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(transID);
                            } catch (Exception e) {
                                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                                e.printStackTrace();
                            }
                        }
                    }
                };

                // The thread ends right after this call and the callbacks above do the rest; if
                // startInquiry returns false, nothing is logged or sent to the user.
                boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, listener);

                if (started) {
                    terminal.log(LOG + "Device discovery started", LogLevel.LEVEL_INFO);
                    terminal.sendUserMessages(CoreMessage.SCAN_STARTED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * If close() throws, the field stays set and only an error is logged.
         */
        void closeSocket() {
            try {
                if (PluginBluetoothConnector.this.connection != null) {
                    PluginBluetoothConnector.this.connection.close();
                }
                PluginBluetoothConnector.this.connection = null;
                System.gc();
            } catch (Exception e) {
                terminal.log(LOG + " Exception closing!", LogLevel.LEVEL_ERROR);
            }
        }

        void start() {
            // Keeps one listener instance from starting a second thread.
            if (this.connectionListener == null) {
                this.connectionListener = new Thread(this);
                this.connectionListener.start();
            }
        }
    }
}
