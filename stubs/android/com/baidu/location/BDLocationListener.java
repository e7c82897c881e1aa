/*
 * Stand-in for the Baidu location SDK (needs its remote service). Receives each fix.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
