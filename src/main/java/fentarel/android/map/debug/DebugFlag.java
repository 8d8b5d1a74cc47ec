/*
 * Holds two mutable static test flags: the first starts false, the second true.
 */
package fentarel.android.map.debug;

public class DebugFlag {

    /**
     * 指定使用的地图类型，测试使用
     */
    public static boolean appoint_map_type;
    public static boolean appoint_map_type_gaode = true;
}
