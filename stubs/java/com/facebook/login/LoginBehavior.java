// Stand-in for the Facebook SDK's LoginBehavior.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, WEB_VIEW_ONLY
}
