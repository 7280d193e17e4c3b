/*
 * Holds one interface's address settings, a DHCP or static mode plus IP, netmask, gateway and DNS
 * strings, and formats them as one line of text.
 */
package com.calnetec.toolkit;

public class AddrInfo {
    public static final int DHCP = 0;
    public static final int STATIC = 1;

    /**
     * A new instance reports DHCP with empty strings; the setters accept null, which toString
     * prints as empty.
     */
    private int     mMode = DHCP;
    private String  mIpAddr = "";
    private String  mDns = "";
    private String  mGateway = "";
    private String  mNetmask = "";
    
    public int getIpMode() {
        return mMode;
    }
    /**
     * Any value other than the two constants throws IllegalArgumentException, so the method only
     * ever returns true.
     */
    public boolean setIpMode(int mode) {
        if (mode != DHCP && STATIC != mode)
            throw new IllegalArgumentException("Invalid mode");
        
        mMode = mode;
        return true;
    }
    
    public String getIpAddress() {
        return mIpAddr;
    }
    public void setIpAddress(String v) {
        mIpAddr = v;
    }
    
    public String getNetmask() {
        return mNetmask;
    }
    public void setNetmask(String v) {
        mNetmask = v;
    }
    
    public String getGateway() {
        return mGateway;
    }
    public void setGateway(String v) {
        mGateway = v;
    }
    
    public String getDns() {
        return mDns;
    }
    public void setDns(String v) {
        mDns = v;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // A new instance prints "[dhcp] ipaddr= netmask= gateway= dns="; the raw-number branch
        // covers modes setIpMode would reject.
        sb.append((mMode == DHCP) ? "dhcp" : ((STATIC == mMode) ? "static" : ("" + mMode)));
        sb.append("] ipaddr=").append((mIpAddr == null) ? "" : mIpAddr);
        sb.append(" netmask=").append((mNetmask == null) ? "" : mNetmask);
        sb.append(" gateway=").append((mGateway == null) ? "" : mGateway);
        sb.append(" dns=").append((mDns == null) ? "" : mDns);
        
        return sb.toString();
    }
}
