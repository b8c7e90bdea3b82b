/*
 * Plain holder of two public boxed fields, eci and r, both null until assigned.
 */
package cn.hw.ics.locsdk.beans;

public class BsBean {
    public String eci;
    public Integer r;
}
