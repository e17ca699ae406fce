package com.valtavik.library.common.ads;

public interface AdsMarker {
	// Tag iface only
}
