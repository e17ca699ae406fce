/*
 * Lazily builds one shared Random. It is a SHA1PRNG SecureRandom, seeded from the optional
 * ByteSource, or a plain Random if creating it fails. A few values are drawn once before it is
 * first returned.
 */
package com.valtavik.ta.util;

import com.valtavik.ta.ctrl.ByteSource;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomProvider {

	private static Random random;

	private static transient ByteSource seedSource;
	
	/**
	 * Only takes effect if called before the first getRandom; after that, the instance already
	 * exists and is reused.
	 */
	public static void setSeedSource(final ByteSource __seedSource) {
		RandomProvider.seedSource = __seedSource;
	}
	
	public static Random getRandom() {
		if (random == null) {
			try {
				random = SecureRandom.getInstance("SHA1PRNG");
				if (seedSource != null) {
					((SecureRandom)random).setSeed(seedSource.getBytes());
				}
				random.nextInt();
				random.nextDouble();
				random.nextLong();
			} catch (Exception e) {
				/* No SHA1PRNG algorithm, fallback to default */
				ServerLog.logError(">>> Cannot create secure random", e);
				random = new Random();
				random.nextInt();
				random.nextDouble();
				random.nextLong();
			}
		}
		return random;
	}

}
