/*
 * Empty class with no fields or methods.
 */
package fentarel.android.map.newVersionSDK;

public class Map {
}
