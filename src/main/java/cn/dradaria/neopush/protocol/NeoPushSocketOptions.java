package cn.dradaria.neopush.protocol;

/**
 * Socket settings. Times are in milliseconds, sizes in bytes. The payload size also sizes the
 * reader's frame buffer, which must hold one unwrapped TLS record (about 16.9 KB).
 */
public class NeoPushSocketOptions {

    public int getSocketConnectTimeout() {
        return 10 * 1000;
    }

    /**
     * Twenty seconds without data before a read times out.
     */
    public int getSocketReceiveTimeout() {
        return 20 * 1000;
    }

    public boolean getTcpNoDelay() {
        return true;
    }

    /**
     * Above 0 a lost connection is retried after this delay times the attempt number.
     */
    public int getReconnectInterval() {
        // The third attempt waits 3 × 5 s = 15 s.
        return 5 * 1000;
    }

    /**
     * A connection error closer than this to the previous one is not retried.
     */
    public long getConnectLostTimeDis() {
        return 5 * 1000L;
    }

    /**
     * 64 KB stays well above the roughly 16.9 KB TLS record the frame buffer must hold.
     */
    public int getMaxPayloadSize() {
        return 64 * 1024;
    }

    /**
     * The reader grows its frame buffer for a split frame only below this size.
     */
    public int getMaxAllocatesize() {
        return 1024 * 1024;
    }
}
