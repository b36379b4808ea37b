/*
 * Builds the ACTIVE message for one package and registration id; the length is fixed in the header
 * at construction, and writeBuffer then emits the same fields in the same order, so the two must
 * change together. App id and key are kept only for the getters.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.VariableData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 激活: tells the server that a registered app is alive. Body: VD packageName | VD regId. The app
 * id and key only choose the connection's credentials and are not sent.
 */
public class Active extends ClientMessage {

    private String packageName;
    private String regId;
    private String appId;
    private String appKey;

    public Active(String packageName, String regId) {
        // Without credentials the app id and key stay null.
        this(packageName, regId, null, null);
    }

    public Active(String packageName, String regId, String appId, String appKey) {
        this.packageName = packageName;
        this.regId = regId;
        this.appId = appId;
        this.appKey = appKey;
        mHeader = new MessageHeader(MessageHeader.ACTIVE);
        try {
            getByteLength();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
        bo.clear();
        bo.write(mHeader.getHeadBytes());
        bo.write(new VariableData(packageName).getPayload());
        bo.write(new VariableData(regId).getPayload());
        bo.flip();
    }

    @Override
    protected void getByteLength() throws UnsupportedEncodingException {
        // Header plus both strings: "com.x" (5 bytes) and "r1" (2) give 4 + 7 + 4 = 15, each
        // string taking two length bytes.
        mHeader.setMsgLength(4 + new VariableData(packageName).getPayload().length
                + new VariableData(regId).getPayload().length);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppID() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
