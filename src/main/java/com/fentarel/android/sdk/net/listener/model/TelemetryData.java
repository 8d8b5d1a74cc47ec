package com.fentarel.android.sdk.net.listener.model;

/** Message 9002 fields. */
public class TelemetryData {
    private long e1;
    private int e2;
    private int e3;
    private int e4;
    private short e5;
    private int e6;
    private int e7;
    private int e8;
    private int e9;
    private int e10;
    private int e11;

    public long getE1() {
        return e1;
    }

    public void setE1(long e1) {
        this.e1 = e1;
    }

    public int getE2() {
        return e2;
    }

    public void setE2(int e2) {
        this.e2 = e2;
    }

    public int getE3() {
        return e3;
    }

    public void setE3(int e3) {
        this.e3 = e3;
    }

    public int getE4() {
        return e4;
    }

    public void setE4(int e4) {
        this.e4 = e4;
    }

    public short getE5() {
        return e5;
    }

    public void setE5(short e5) {
        this.e5 = e5;
    }

    public int getE6() {
        return e6;
    }

    public void setE6(int e6) {
        this.e6 = e6;
    }

    public int getE7() {
        return e7;
    }

    public void setE7(int e7) {
        this.e7 = e7;
    }

    public int getE8() {
        return e8;
    }

    public void setE8(int e8) {
        this.e8 = e8;
    }

    public int getE9() {
        return e9;
    }

    public void setE9(int e9) {
        this.e9 = e9;
    }

    public int getE10() {
        return e10;
    }

    public void setE10(int e10) {
        this.e10 = e10;
    }

    public int getE11() {
        return e11;
    }

    public void setE11(int e11) {
        this.e11 = e11;
    }
}
