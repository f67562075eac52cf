package com.telmerex.util;

import com.telmerex.DeliveryRuntimeException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI socket factory that makes RMI objects listen on one configured port instead of a random one.
 */
public class TelmerexRMISocketFactory extends RMISocketFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexRMISocketFactory.class);

    private static volatile int listenerPort;

    /**
     * Makes RMI listen on the given port for objects exported on any port.
     */
    public static synchronized void setRMIChannelListener(int port) {
        listenerPort = port;
        if (!(RMISocketFactory.getSocketFactory() instanceof TelmerexRMISocketFactory)) {
            try {
                RMISocketFactory.setSocketFactory(new TelmerexRMISocketFactory());
            } catch (IOException e) {
                throw new DeliveryRuntimeException("Another RMI socket factory is already set", e);
            }
        }
    }

    /**
     * Makes RMI listen on the given port; a port that is not a number is logged and RMI keeps its own ports.
     */
    public static void setRMIChannelListener(String port) {
        try {
            setRMIChannelListener(Integer.parseInt(port.trim()));
        } catch (NumberFormatException e) {
            LOG.error("RMI listener port '" + port + "' is not a number, it is ignored");
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port == 0 ? listenerPort : port);
    }
}
