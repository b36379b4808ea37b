/*
 * Turns the bundles the push service sends into message objects: fromBundle reads one bundle's
 * fixed keys, and fromBundleList walks numbered sub-bundles through fromBundle. transBundle reuses
 * fromBundle to fill a MessageContent and adds the two notification times. Missing keys read as 0
 * for numbers and null for texts, by Bundle's defaults.
 */
package cn.dradaria.neopush.sdk;

import android.os.Bundle;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.protocol.model.message.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A push message as the app's receiver sees it, read from the bundles the push service hands out
 * (one message, or "message_1".."message_n"). Type: 1 pass-through, 2-6 notifications.
 */
public class NeoPushMessage {

    private long messageId;
    private String packageName;
    private int type;
    private String title;
    private String description;
    private String content;
    private int notifyId;
    private int notifyType;
    private String extra;

    public static NeoPushMessage fromBundle(Bundle bundle) {
        NeoPushMessage message = new NeoPushMessage();
        message.messageId = bundle.getLong("message_id");
        message.packageName = bundle.getString("package_name");
        message.type = bundle.getInt("message_type");
        message.title = bundle.getString("title");
        message.description = bundle.getString("description");
        message.content = bundle.getString("content");
        message.notifyId = bundle.getInt("notify_id");
        message.notifyType = bundle.getInt("notify_type");
        message.extra = bundle.getString("extra");
        return message;
    }

    public static List<NeoPushMessage> fromBundleList(Bundle bundle) {
        List<NeoPushMessage> messages = new ArrayList<NeoPushMessage>();
        // The walk starts at message_1 and stops at the first missing index. So message_1,
        // message_2 and message_4 give two messages, and a bundle without message_1 gives an empty
        // list. Each index is looked up twice.
        for (int i = 1; bundle.getBundle("message_" + i) != null; i++) {
            messages.add(fromBundle(bundle.getBundle("message_" + i)));
        }
        return messages;
    }

    /**
     * The stored form of a message waiting to be shown; its times are in seconds.
     */
    public static MessageContent transBundle(Bundle bundle) {
        NeoPushMessage message = fromBundle(bundle);
        MessageContent content = new MessageContent();
        content.setMessageId(message.messageId);
        content.setPackageName(message.packageName);
        content.setType(message.type);
        content.setTitle(message.title);
        content.setDescription(message.description);
        content.setContent(message.content);
        content.setNotifyId(message.notifyId);
        content.setNotifyType(message.notifyType);
        content.setExtra(message.extra);
        // Both times come from the outer bundle, next to the keys fromBundle read; a missing one
        // is stored as 0.
        content.setShowtime(bundle.getLong("notify_time"));
        content.setoverDatetime(bundle.getLong("overdate_time"));
        return content;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    /**
     * The extra JSON object's members.
     */
    public Map<String, String> getExtra() {
        // Only the raw extra text is kept, so it is parsed again on every call.
        return AppUtil.parseExtra(extra);
    }

    @Override
    public String toString() {
        return "NeoPushMessage{messageId=" + messageId + ", packageName='" + packageName + "', type=" + type
                + ", title='" + title + "', description='" + description + "', content='" + content
                + "', notifyId=" + notifyId + ", notifyType=" + notifyType + ", extra='" + extra + "'}";
    }
}
