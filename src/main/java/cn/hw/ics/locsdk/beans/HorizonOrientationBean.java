package cn.hw.ics.locsdk.beans;

/**
 * The orientation sent with a fingerprint; nothing fills it yet.
 */
public class HorizonOrientationBean {
}
