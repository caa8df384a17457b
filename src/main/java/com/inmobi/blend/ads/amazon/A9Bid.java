package com.inmobi.blend.ads.amazon;

/**
 * One cached bid: its value, when it was stored (epoch ms), how long it stays usable and the slot
 * it belongs to.
 */
public class A9Bid<T> {
    private final T value;
    private final long time;
    private final long keepAliveInMillis;
    private final String slotId;

    public A9Bid(T value, long time, long keepAliveInMillis, String slotId) {
        this.value = value;
        this.time = time;
        this.keepAliveInMillis = keepAliveInMillis;
        this.slotId = slotId;
    }

    public T getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public long getKeepAliveInMillis() {
        return keepAliveInMillis;
    }

    public String getSlotId() {
        return slotId;
    }

    /**
     * A bid stored at 1000 with a keep-alive of 500 is alive until 1500, exclusive.
     */
    public boolean isAlive(long now) {
        return now - time < keepAliveInMillis;
    }

    @Override
    public String toString() {
        return "A9Bid{slotId=" + slotId + ", time=" + time + ", keepAlive=" + keepAliveInMillis + ", value=" + value + "}";
    }
}
