package cn.dradaria.neopush.protocol.model;

/**
 * The flag byte in front of each published message; its two low bits are the QoS (0, 1 or 2).
 */
public class Flag {

    public int Qos;

    public Flag(byte flag) {
        // Only the two low bits count: 0x05 gives QoS 1.
        Qos = flag & 0x03;
    }

    @Override
    public String toString() {
        return "Flag{Qos=" + Qos + '}';
    }
}
