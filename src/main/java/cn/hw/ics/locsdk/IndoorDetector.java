/*
 * Declares an empty public class with no fields or methods.
 */
package cn.hw.ics.locsdk;

public class IndoorDetector {
}
