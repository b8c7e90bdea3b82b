/*
 * Receives integer density updates, with one callback for Wi-Fi and one for BLE.
 */
package cn.hw.ics.locsdk;

public interface OnMacDensityChangedListener {
    public void OnWifiDensityChanged(int density);
    public void OnBLEDensityChanged(int density);
}
