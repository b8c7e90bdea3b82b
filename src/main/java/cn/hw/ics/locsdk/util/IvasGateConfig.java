package cn.hw.ics.locsdk.util;

/**
 * APP界面Ivas/Gate配置
 */

public interface IvasGateConfig {
    /**
     * 配置外网中心节点
     * @param centerHost 中心节点Host
     * @param appKey ASN的appkey
     */
    public void configIvas(String centerHost, String appKey);

    /**
     * 配置网关节点
     * @param gateHost 网关节点Host
     * @param deviceId 指定app设备id
     * @param accessToken 指定app内对用户注册得到的token
     * @param gateDataBox 网关盒子设备名
     */
    public void configGate(String gateHost, String deviceId, String accessToken, String gateDataBox);

    /**
     * Turns use of the gateway node on or off; true opens it.
     */
    public void openGate(boolean isOpenGate);
}
