package com.fentarel.droneservice.model;

/**
 * Channel map of the remote controller's sticks and wheels: one function code per channel, in the
 * order SettingsCommand sends and ByteSettingsQueryCommand reads them.
 */
public class JoystickMap {
    private int channel1;
    private int channel2;
    private int channel3;
    private int channel4;
    private int channel5;
    private int channel6;
    private int channel7;
    private int channel8;

    public int getChannel1() { return channel1; }
    public void setChannel1(int channel1) { this.channel1 = channel1; }
    public int getChannel2() { return channel2; }
    public void setChannel2(int channel2) { this.channel2 = channel2; }
    public int getChannel3() { return channel3; }
    public void setChannel3(int channel3) { this.channel3 = channel3; }
    public int getChannel4() { return channel4; }
    public void setChannel4(int channel4) { this.channel4 = channel4; }
    public int getChannel5() { return channel5; }
    public void setChannel5(int channel5) { this.channel5 = channel5; }
    public int getChannel6() { return channel6; }
    public void setChannel6(int channel6) { this.channel6 = channel6; }
    public int getChannel7() { return channel7; }
    public void setChannel7(int channel7) { this.channel7 = channel7; }
    public int getChannel8() { return channel8; }
    public void setChannel8(int channel8) { this.channel8 = channel8; }
}
