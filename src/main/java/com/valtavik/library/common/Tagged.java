package com.valtavik.library.common;

public interface Tagged {
	// Tag iface only
}
