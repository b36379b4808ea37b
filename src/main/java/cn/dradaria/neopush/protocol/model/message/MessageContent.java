/*
 * Holds one pushed message as public mutable fields. Publish.parser in PublishMsg fills most of
 * them straight from the payload, while the setters let other code build or adjust an instance.
 * Until a field is set it keeps the Java default of false, 0 or null.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.model.Flag;

public class MessageContent {
    /**
     * Publish.parser neither reads nor sets this flag. It starts false and changes only through
     * setisAlreadypush, and shouldUseSoundOrVibrate changes only through its own setter.
     */
    public boolean isAlreadypush=false;
    public boolean shouldUseSoundOrVibrate = false;

    public Flag flag;
    public long messageId;
    public String packageName;
    /**
     * Parsed from one byte masked with 0xFF, so it always lies in 0 to 255.
     */
    public int type;
    public String title;
    public String description;
    public String content;
    /**
     * notifyId, notifyType and trigger are each parsed from a single byte without masking, so they
     * are signed: a wire byte 0xFF arrives as -1.
     */
    public int notifyId;
    public int notifyType;
    public int trigger;
    /**
     * showtime, overDatetime and randomTime are each read as an 8-byte long using the payload
     * buffer's byte order.
     */
    public long showtime;
    public String extra;
    /**
     * Publish.parser does not fill this field and it has no setter, so it stays null unless
     * assigned directly.
     */
    public String apiKey;
    public long   overDatetime;
    public long randomTime;
    public void setisAlreadypush(boolean pushFlag) {
        isAlreadypush = pushFlag;
    }
    public void setShouldUseSoundOrVibrate(boolean sd) {
        shouldUseSoundOrVibrate = sd;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setoverDatetime(long overTime) {
        this.overDatetime = overTime;
    }

    public void setrandomTime(long randomTime) {
        this.randomTime = randomTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setShowtime(long showtime) {
        this.showtime = showtime;
    }


    public void setType(int type) {
        this.type = type;
    }

    /**
     * Leaves out showtime, overDatetime, randomTime and both boolean flags, so those values do not
     * show up in logs built from this string.
     */
    @Override
    public String toString() {
        return "MessageContent{" +
                "flag=" + flag +
                ", messageId=" + messageId +
                ", packageName='" + packageName + '\'' +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", content='" + content + '\'' +
                ", notifyId=" + notifyId +
                ", notifyType=" + notifyType +
                ", trigger=" + trigger +
                ", extra='" + extra + '\'' +
                ", apiKey='" + apiKey + '\'' +
                '}';
    }
}
