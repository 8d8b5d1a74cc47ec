package com.fentarel.droneservice.model;

/**
 * The four stick curves of the remote controller (ShortArrayQueryCommand), one point per entry.
 */
public class JoystickCurves {
    private int[] curve1;
    private int[] curve2;
    private int[] curve3;
    private int[] curve4;

    public int[] getCurve1() { return curve1; }
    public void setCurve1(int[] curve1) { this.curve1 = curve1; }
    public int[] getCurve2() { return curve2; }
    public void setCurve2(int[] curve2) { this.curve2 = curve2; }
    public int[] getCurve3() { return curve3; }
    public void setCurve3(int[] curve3) { this.curve3 = curve3; }
    public int[] getCurve4() { return curve4; }
    public void setCurve4(int[] curve4) { this.curve4 = curve4; }
}
