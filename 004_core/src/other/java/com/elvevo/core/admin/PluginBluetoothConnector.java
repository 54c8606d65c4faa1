/*
 * Connects the plugin to a paired Bluetooth card reader over an RFCOMM socket and hands out that
 * socket's streams. connect() starts a background thread that first tries, as a client, each
 * bonded device whose name starts with "PP". If none connects, it opens a listening server socket
 * and waits for a device to connect in. Either way, a connected socket leads to
 * plugin.readyToConnectToDevice(), and from then on the stream getters return the socket's
 * streams; before that they return null. initialise must run before connect, since the thread
 * calls the plugin, and the socket field is shared between this class and the listener thread.
 */
package com.elvevo.core.admin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.elvevo.core.common.enums.CoreMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

class PluginBluetoothConnector implements PluginConnector {

    /**
     * The same UUID is used for the outgoing socket to a bonded device and for the server-side
     * service record, so the two sides can connect in either direction.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final static String LOG_TAG_PINPAD = "Pinpad";
    /**
     * Written by the listener thread and read by the stream getters; null means no open
     * connection, whether before connecting, after a failed attempt, or after close.
     */
    private BluetoothSocket mSocket;
    private Context context;
    private Plugin plugin;
    private ConnectionListener connectionListener;
    private AndroidTerminal terminal;

    public PluginBluetoothConnector(AndroidTerminal terminal) {
        this.context = terminal.getContext();
        this.terminal = terminal;
    }

    @Override
    public void initialise(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void connect() {
        //launch connection listener
        connectionListener = new ConnectionListener();
        connectionListener.start();
    }

    @Override
    public void close() {
        // Socket closing lives in the listener, which is only created in connect(), so connect()
        // has to run before this.
        connectionListener.closeSocket();
    }

    @Override
    public void selectPort(String port) {
    }

    @Override
    public InputStream getInputStream() {
        // Returns null both when nothing is connected and when the socket fails to give a stream,
        // so callers must check for null.
        if (mSocket != null) {
            try {
                return mSocket.getInputStream();
            } catch (IOException e) {
                terminal.log(LOG_TAG_PINPAD + " getInputStream is null");
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public OutputStream getOutputStream() {
        if (mSocket != null) {
            try {
                return mSocket.getOutputStream();
            } catch (IOException e) {
                terminal.log(LOG_TAG_PINPAD + " getOutputStream is null");
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Runs the whole connection attempt on its own thread, because both the client connect and the
     * server accept block.
     */
    class ConnectionListener implements Runnable {

        private BluetoothAdapter mAdapter;
        private Thread connectionListenerThread;

        @Override
        public void run() {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            // If Bluetooth is off, the user is asked to turn it on through the host Activity and
            // run ends without connecting, so connect() must be called again afterwards; context
            // must be an Activity for this cast to work.
            if (!mAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) context).startActivityForResult(enableBtIntent, 1);
            } else {
                // Any running discovery scan is stopped before the connect attempts, since an
                // active scan can slow a socket connect.
                mAdapter.cancelDiscovery();
                Iterator iterator = mAdapter.getBondedDevices().iterator();
                while (iterator.hasNext()) {
                    BluetoothDevice b = (BluetoothDevice) iterator.next();
                    // Only names that start with "PP" are tried, because indexOf is 0 only for a
                    // prefix match: "PP-01" is tried, "XPP" (1) and "Reader" (-1) are skipped.
                    if (b.getName().indexOf("PP") != 0) {
                        continue;
                    }
                    try {
                        mSocket = b.createRfcommSocketToServiceRecord(SPP_UUID);
                        // Blocks until connected or throws; on success the plugin is told and the
                        // loop stops at the first device that works.
                        mSocket.connect();
                        plugin.readyToConnectToDevice();
                        break;
                    } catch (IOException e) {
                        // A failed attempt closes and clears mSocket, so the next device starts
                        // fresh and the null check below sees that nothing connected.
                        closeSocket();
                    }
                }

                // No bonded device connected, so the terminal waits for the device to connect to
                // it instead.
                if (mSocket == null) {
                    BluetoothServerSocket mmServerSocket = null;
                    try {
                        terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                        terminal.log(LOG_TAG_PINPAD + " Launching listener!");
                        // The accept below blocks this thread until a device connects; an
                        // IOException from either call leaves mSocket null.
                        mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(
                                "WorldnetMobile", SPP_UUID);
                        // If a connection was accepted
                        mSocket = mmServerSocket.accept(); //block thread
                    } catch (IOException e) {
                    } finally {
                        // The server socket is closed after one accept, so only one incoming
                        // connection is taken, while the accepted socket stays open.
                        if (mmServerSocket != null) {
                            try {
                                mmServerSocket.close();
                            } catch (IOException e) {
                                terminal.log(LOG_TAG_PINPAD + " Exception closing!");
                            }
                        }
                    }
                    terminal.log(LOG_TAG_PINPAD + " Launching finished!");
                    // The plugin is told only if accept actually returned a socket.
                    if (mSocket != null) {
                        plugin.readyToConnectToDevice();
                    }
                }
            }
        }

        /**
         * Used after a failed client attempt and by close(); if close() throws, the exception is
         * logged and mSocket keeps its old value.
         */
        void closeSocket() {
            try {
                if (mSocket != null)
                    mSocket.close();
                mSocket = null;
                System.gc();
            } catch (Exception e) {
                terminal.log(LOG_TAG_PINPAD + " Exception closing!");
            }
        }

        void start() {
            // Makes at most one thread per listener instance.
            if (connectionListenerThread == null) {
                connectionListenerThread = new Thread(this);
                connectionListenerThread.start();
            }
        }

    }


}
