/*
 * String constants holding camera model identifiers; the class has no behaviour beyond these
 * values.
 */
package com.alratia.pipemeasurelibrary.bean;

public class CamTypeForMsEmun {
    public static final String IPD_C34Y00 = "IPD-C34Y00";
    public static final String IPC_E2A5Y10 = "IPC-E2A5Y10";
    public static final String IPD_E2A5Y10 = "IPD-E2A5Y10";

}
