package com.syveto.app.plugin.dbcz.ble.scanle;

public interface ScanLe {

    /**
     * function 扫描蓝牙
     */

    void startLeScan();

    /**
     * function 取消扫描
     */
    void stopLeScan();

}
