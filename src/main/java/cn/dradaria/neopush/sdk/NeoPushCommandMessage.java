/*
 * Plain holder of a command's outcome: the setters fill the command name, success flag and reason,
 * and only the flag has a getter. toString joins all three and prints null inside the quotes when
 * a text is unset.
 */
package cn.dradaria.neopush.sdk;

/**
 * Result of a push command (register_app, set_alias, ...), handed to the app's receiver.
 */
public class NeoPushCommandMessage {

    private boolean result;
    private String reason;
    private String command;

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isResult() {
        return result;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "NeoPushCommandMessage{command='" + command + "', result=" + result + ", reason='" + reason + "'}";
    }
}
