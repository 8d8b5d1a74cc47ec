// Stand-in for the iFlytek MSC SDK (not served): its recognition listener type only.
package com.iflytek.cloud;

public interface RecognizerListener {
}
