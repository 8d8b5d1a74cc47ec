// Stand-in for the iFlytek MSC SDK (not served): the recogniser type with the calls the app makes.
// The app never creates one.
package com.iflytek.cloud;

public abstract class SpeechRecognizer {
    public abstract int startListening(RecognizerListener listener);

    public abstract void stopListening();

    public abstract void cancel();

    public abstract boolean destroy();
}
