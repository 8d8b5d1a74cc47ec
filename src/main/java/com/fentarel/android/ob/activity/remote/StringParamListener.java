package com.fentarel.android.ob.activity.remote;

/**
 * Callbacks for string-valued results. Most pair an int with one or two strings, and the error
 * callbacks carry a code.
 */
public interface StringParamListener {
    void onStatus(int status);
    void onStringResult(int resultCode, String information);
    void onStringPair(int resultCode, String model, String version);
    void onText(String text);
    void onToggle(boolean enabled);
    void onTextSent(String text);

    void onError(int errorCode);
    void onErrorText(int errorCode, String message);
    void onStringC(int resultCode, String buildString);
    void onStringD(int resultCode, String version);
    void onStringE(int resultCode, String flags);
    void onStringF(int resultCode, String buildString);
    void onStringG(int resultCode, String timestamp);
    void onStringH(int resultCode, String versionText);
    void onStringI(int resultCode, String version);
}
