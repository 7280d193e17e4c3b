/*
 * Wraps a device-control API loaded through NativeLib and passes calls straight through to it. It
 * covers system versions, Ethernet and mobile addressing, storage paths, GPIO, serial ports,
 * watchdog, screen capture, display density, the navigation bar, package install, updates and
 * power control. Instances come from create, which throws NullPointerException when loading fails,
 * so every method uses mImplusApi without a null check. Address records and serial ports returned
 * by the API are converted to this package's own AddrInfo and SerialPort types.
 */
package com.calnetec.toolkit;

import android.content.Context;
import android.graphics.Bitmap;

import com.implus.api.ImplusApi;
import com.implus.api.NativeLib;

import java.util.Date;

public final class Calnetec {
    
    private final ImplusApi mImplusApi;

    /**
     * Package-private, so code outside this package must go through create.
     */
    Calnetec(Context context) {
        mImplusApi = NativeLib.load(context, null);
        if (mImplusApi == null)
            throw new NullPointerException("Cannot load manager");
    }
    
    public static Calnetec create(Context context) {
        return new Calnetec(context);
    }

    public String getApiVersion() {
        return mImplusApi.getApiVersion();
    }

    public String getSystemVersion() {
        return mImplusApi.getSystemVersion();
    }

    public String getKernelVersion() {
        return mImplusApi.getKernelVersion();
    }

    public boolean getEthEnable() {
        return mImplusApi.getEthEnable();
    }

    public void setEthEnable(boolean enable) {
        mImplusApi.setEthEnable(enable);
    }

    public String getEthMac() {
        return mImplusApi.getEthMac();
    }

    public AddrInfo getEthAddrInfo() {
        return convertAddrInfo(mImplusApi.getEthAddrInfo());
    }

    public void setEthIpAddress(String ip, String mask, String gw, String dns) {
        // Only one DNS server is passed; the API's fifth argument is always null here.
        mImplusApi.setEthIpAddress(ip, mask, gw, dns, null);
    }

    public void setEthDhcpMode() {
        mImplusApi.setEthDhcpMode();
    }

    public AddrInfo getMobileAddrInfo() {
        return convertAddrInfo(mImplusApi.getMobileAddrInfo());
    }

    /**
     * Maps the API's record to this package's AddrInfo, and a null record stays null. Mode values
     * 0 and 1 map to DHCP and STATIC. Any other value is passed through, and setIpMode then throws
     * IllegalArgumentException. Only the first DNS entry is copied.
     */
    private static AddrInfo convertAddrInfo(com.implus.api.AddrInfo r) {
        if (r == null)
            return null;

        AddrInfo v = new AddrInfo();

        v.setIpMode((r.getIpMode() == 0) ? AddrInfo.DHCP :
            ((r.getIpMode() == 1) ? AddrInfo.STATIC : r.getIpMode()));
        v.setIpAddress(r.getIpAddress());
        v.setNetmask(r.getNetmask());
        v.setGateway(r.getGateway());
        v.setDns(r.getDns1());

        return v;
    }

    public String getInternalStoragePath() {
        return mImplusApi.getInternalStoragePath();
    }

    public String getStorageCardPath() {
        return mImplusApi.getStorageCardPath();
    }
    
    public String getUsbStoragePath() {
        return mImplusApi.getUsbStoragePath();
    }

    public long getSystemMemory() {
        return mImplusApi.getSystemMemory();
    }

    public void setLcdBackLight(boolean v) {
        mImplusApi.setLcdBackLight(v);
    }

    public void setSystemTime(long millis) {
        mImplusApi.setSystemTime(millis);
    }

    public void setSystemTime(Date date) {
        // date must not be null; getTime supplies milliseconds since the epoch, matching the long
        // overload.
        mImplusApi.setSystemTime(date.getTime());
    }

    public boolean gpioEnable(int bit) {
        return mImplusApi.gpioEnable(bit);
    }

    public void setGpioInputMode(int bit) {
        mImplusApi.setGpioInputMode(bit);
    }

    public void setGpioOutputMode(int bit) {
        mImplusApi.setGpioOutputMode(bit);
    }

    public int getGpioValue(int bit) {
        return mImplusApi.getGpioValue(bit);
    }

    public void setGpioValue(int bit, int value) {
        mImplusApi.setGpioValue(bit, value);
    }

    public SerialPort openSerialPort(String device, int baudRate, int dataBits, int parity, int stopBits, int flags) {
        // If the API fails to open the port, the caller gets null rather than a wrapper with no
        // port.
        com.implus.api.SerialPort r = mImplusApi.openSerialPort(device, baudRate, dataBits, parity, stopBits, flags);
        if (r == null)
            return null;

        return new SerialPort(r);
    }

    public SerialPort openSerialPort(String device, int baudRate) {
        // Defaults to 8 data bits, parity 0, 1 stop bit and flags 0.
        return openSerialPort(device, baudRate, 8, 0, 1, 0);
    }

    public boolean watchDogEnable() {
        return mImplusApi.watchDogEnable();
    }

    public boolean watchDogDisable() {
        return mImplusApi.watchDogDisable();
    }

    public boolean watchDogFeed() {
        return mImplusApi.watchDogFeed();
    }

    public Bitmap screenCapture() {
        return mImplusApi.screenCapture();
    }

    public void screenCapture(String path) {
        mImplusApi.screenCapture(path);
    }

    public int getDisplayDensity() {
        return mImplusApi.getDisplayDensity();
    }

    public void setDisplayDensity(int density) {
        mImplusApi.setDisplayDensity(density);
    }

    public void showNavigationBar() {
        mImplusApi.showNavigationBar();
    }

    public void hideNavigationBar() {
        mImplusApi.hideNavigationBar();
    }

    public void navigationBarSlideShow(boolean auto) {
        // Both navigation-bar methods here call the API's status-bar methods.
        mImplusApi.statusbarSlideShow(auto);
    }

    public void navigationBarMaxIdle(int maxIdle) {
        mImplusApi.statusbarMaxIdle(maxIdle);
    }

    public void installApplication(String pkg) {
        mImplusApi.installApplication(pkg);
    }

    public void uninstallApplication(String pkg) {
        mImplusApi.uninstallApplication(pkg, false);
    }

    public void updateSystem(String path) {
        mImplusApi.updateSystem(path);
    }

    public void hardShutdown() {
        mImplusApi.hardShutdown();
    }

    public void softReboot() {
        mImplusApi.softReboot();
    }

    public void hardReboot() {
        mImplusApi.hardReboot();
    }

    public void alarmPoweron(int minutes) {
        mImplusApi.alarmPoweron(minutes);
    }

    public void suExec(String cmd) {
        mImplusApi.suExec(cmd);
    }

    public int getHdmiinStatus() {
        return mImplusApi.getHdmiinStatus();
    }

    public int getHdmiinResolution() {
        return mImplusApi.getHdmiinResolution();
    }
}
