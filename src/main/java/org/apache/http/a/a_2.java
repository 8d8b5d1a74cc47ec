/*
 * Every constructor and method throws RuntimeException, so no instance can be built and no buffer
 * work runs.
 */
package org.apache.http.a;

@Deprecated
public final class a_2 {
    public a_2(int initialCapacity) { throw new RuntimeException("Stub!"); }

    public void a(byte[] buffer, int offset, int count) { throw new RuntimeException("Stub!"); }

    public byte[] a() { throw new RuntimeException("Stub!"); }
}
