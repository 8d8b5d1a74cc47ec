package com.fentarel.speechmanager.util;

/**
 * A grammar entry matched by SpeechParser, with the reply fields SpeechManager acts on. cmd holds
 * the numeric command id as text.
 */
public class Command {
    public String keyword;
    public String cmd;
    public String id;
    public String converse;
    public String ask;
    public String perform;
    public String deny;
    public String fail;
    public String sound;
    public String strict;
    public String matchRate;
    public String qualified;
    public String soundex;

    public void reset() {
        keyword = null;
        cmd = null;
        id = null;
        converse = null;
        ask = null;
        perform = null;
        deny = null;
        fail = null;
        sound = null;
        strict = null;
        matchRate = null;
        qualified = null;
        soundex = null;
    }
}
