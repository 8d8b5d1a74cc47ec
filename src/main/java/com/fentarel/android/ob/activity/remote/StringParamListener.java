package com.fentarel.android.ob.activity.remote;

/**
 * Callbacks for string-valued results. Most pair an int with one or two strings, and the error
 * callbacks carry a code.
 */
public interface StringParamListener {
    void onStatus(int status);
    void onStringResult(int limit, String offsetHex);
    void onStringPair(int limitB, String limitC, String offsetD);
    void onText(String text);
    void onToggle(boolean enabled);
    void onTextSent(String text);

    void onError(int errorCode);
    void onErrorText(int errorCode, String message);
    void onStringC(int limitD, String limitE);
    void onStringD(int limitF, String limitG);
    void onStringE(int limitH, String limitI);
    void onStringF(int limitJ, String limitK);
    void onStringG(int limitL, String limitM);
    void onStringH(int limitN, String limitO);
    void onStringI(int potA, String device);
}
