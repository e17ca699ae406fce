// Stand-in for Amazon Mobile Ads (com.amazon.device.ads): an ad.
package com.amazon.device.ads;

public interface Ad {
}
