/*
 * Mutable holder for one on-screen overlay entry: its X and Y position, display state, scale and
 * text. Values come in through the full constructor or the setters and go back out unchanged
 * through the getters. Nothing is checked or clamped here, so any range rules belong to the code
 * that reads these numbers.
 */
package com.alratia.cctvsdk;

public class OsdInfo {
    private int osdX;//OSD X坐标
    private int osdY;//OSD Y坐标
    private int showState;//OSD显示状态
    private int osdSize;//缩放比例
    private String osdMsg;//osd name

    /**
     * Leaves every numeric field at 0 and the text null until the setters run.
     */
    public OsdInfo() {

    }

    public OsdInfo(int osdX, int osdY, int showState, int osdSize, String osdMsg) {
        this.osdX = osdX;
        this.osdY = osdY;
        this.showState = showState;
        this.osdSize = osdSize;
        this.osdMsg = osdMsg;
    }

    public int getOsdX() {
        return osdX;
    }

    public void setOsdX(int osdX) {
        this.osdX = osdX;
    }

    public int getOsdY() {
        return osdY;
    }

    public void setOsdY(int osdY) {
        this.osdY = osdY;
    }

    public int getOsdSize() {
        return osdSize;
    }

    public void setOsdSize(int osdSize) {
        this.osdSize = osdSize;
    }

    public String getOsdMsg() {
        return osdMsg;
    }

    public void setOsdMsg(String osdMsg) {
        this.osdMsg = osdMsg;
    }

    public int getShowState() {
        return showState;
    }

    public void setShowState(int showState) {
        this.showState = showState;
    }

}
