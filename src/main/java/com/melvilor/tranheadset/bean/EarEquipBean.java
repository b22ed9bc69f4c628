/*
 * Pairs one BLE device with its side, two flags and a version string, all public and mutable.
 */
package com.melvilor.tranheadset.bean;

import com.clj.fastble.data.BleDevice;

public class EarEquipBean {
    public BleDevice device;
    public boolean isLeft = true;//left
    public boolean isCheck = false;
    public boolean enableBox = true;
    public String version = "";

    /**
     * Only device and side are set here; isCheck starts false, enableBox true, version empty.
     */
    public EarEquipBean(BleDevice device, boolean isLeft) {
        this.isLeft = isLeft;
        this.device = device;
    }
}
