/*
 * Supplies a byte array on demand through its single getBytes method.
 */
package com.valtavik.ta.ctrl;

public interface ByteSource {
	byte[] getBytes();
}
