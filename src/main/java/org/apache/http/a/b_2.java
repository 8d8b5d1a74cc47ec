/*
 * Its one static method throws RuntimeException on every call, never returning a string.
 */
package org.apache.http.a;

@Deprecated
public final class b_2 {
    public static String a(byte[] data, String encoding) { throw new RuntimeException("Stub!"); }
}
