// Stand-in for Amazon Mobile Ads' ad properties (com.amazon.device.ads).
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}
