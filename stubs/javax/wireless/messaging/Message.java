/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves. The emulator has
 * no sms: connection, so no message is ever sent through it.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
