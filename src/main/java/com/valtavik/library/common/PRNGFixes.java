package com.valtavik.library.common;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Works around the weak seeding of the OpenSSL PRNG on Android 4.1 to 4.3 (API 16 to 18), and
 * supplies seed bytes for the game's own generator.
 */
public final class PRNGFixes {

    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;

    /**
     * Seeds the OpenSSL PRNG with {@link #generateSeed()} and 1024 bytes of /dev/urandom on API 16
     * to 18. Other versions need no fix and are left alone.
     *
     * @throws SecurityException if the fix cannot be applied
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        try {
            final Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) generateSeed());
            final int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, "/dev/urandom", 1024);
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
        } catch (final Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    /**
     * Returns fresh seed bytes: the current time, the process and user ids, the build fingerprint
     * and 32 bytes of the platform's SecureRandom.
     */
    public static byte[] generateSeed() {
        try {
            final ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
            final DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
            seedBufferOut.writeLong(System.currentTimeMillis());
            seedBufferOut.writeLong(System.nanoTime());
            seedBufferOut.writeInt(Process.myPid());
            seedBufferOut.writeInt(Process.myUid());
            seedBufferOut.writeUTF(String.valueOf(Build.FINGERPRINT));
            final byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            seedBufferOut.write(random);
            seedBufferOut.close();
            return seedBuffer.toByteArray();
        } catch (final IOException e) {
            throw new SecurityException("Failed to generate seed", e);
        }
    }
}
