package cn.dradaria.neopush.protocol.model;

/**
 * Address of a push server, from the ticket. A port of -1 means none.
 */
public class PushUri {

    private final String host;
    private final int port;

    /**
     * A port of -1 is kept as given; no default port is substituted.
     */
    public PushUri(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
