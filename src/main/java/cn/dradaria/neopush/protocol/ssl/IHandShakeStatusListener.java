package cn.dradaria.neopush.protocol.ssl;

import javax.net.ssl.SSLEngineResult;

/**
 * Told the engine's handshake status after every handshake step.
 */
public interface IHandShakeStatusListener {

    /**
     * Gets the engine's status after each handshake step, the last one included.
     */
    void onHandShakeStatus(SSLEngineResult.HandshakeStatus handshakeStatus);
}
