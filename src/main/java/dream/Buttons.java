package dream;

/** Icon rows of the buttons in the party and settings dialogs, as drawButton takes them. */
public final class Buttons {
    public static int confirm = 16;
    public static int cancel = 14;
    public static int accept = 16;
}
