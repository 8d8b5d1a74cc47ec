/*
 * Declares a user type with no fields or methods.
 */
package com.fentarel.android.ob.entity;

public class UserInfo {
}
