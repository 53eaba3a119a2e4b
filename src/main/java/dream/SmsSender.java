package dream;

/** GameCore only creates one; the sending itself is GameCore.sendSms. */
public final class SmsSender {
}
