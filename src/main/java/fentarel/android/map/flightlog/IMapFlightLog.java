/*
 * Combines the flight-track and flight-log display contracts into one type.
 */
package fentarel.android.map.flightlog;

public interface IMapFlightLog extends IMapFlightLogDetail, IMapFlightLogList {
}
