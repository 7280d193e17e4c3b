/*
 * Wraps a serial port from the device API and forwards close and stream access. When no port is
 * held, close reports success and both stream getters return null.
 */
package com.calnetec.toolkit;

import java.io.InputStream;
import java.io.OutputStream;

public final class SerialPort {
    
    private com.implus.api.SerialPort mBasePort;
    
    SerialPort() {
    }
    
    SerialPort(com.implus.api.SerialPort port) {
        mBasePort = port;
    }
    
    /**
     * Null-tolerant: a null port counts as already closed and returns true.
     */
    public static boolean close(SerialPort port) {
        if (port != null)
            return port.close();

        return true;
    }

    public boolean close() {
        if (mBasePort != null)
            return com.implus.api.SerialPort.close(mBasePort);

        return true;
    }

    public InputStream getInputStream() {
        if (mBasePort != null)
            return mBasePort.getInputStream();

        return null;
    }

    public OutputStream getOutputStream() {
        if (mBasePort != null)
            return mBasePort.getOutputStream();

        return null;
    }
}
