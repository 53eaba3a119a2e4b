package dream;

/**
 * Menu labels, music paths and the rows of GameCore's icon tables that the menus draw their
 * buttons from (passed to drawButton as the row index, not colours).
 */
public final class GameConfig {
    /** Row 0 changes when a charge is bought; rows 0 to 3 line up with the menu's status column. */
    public static String[] menuLabels = {"\u53cc\u500d\u7ecf\u9a8c", "\u56db\u500d\u6389\u7387",
            "\u5373\u65f6\u5b58\u6863", "\u6e38\u620f\u97f3\u4e50", "\u8bfb\u53d6\u8fdb\u5ea6",
            "\u9000\u51fa\u6e38\u620f", "\u6b63\u7248\u6fc0\u6d3b", "\u589e\u503c\u5957\u9910"};
    public static String[] musicPaths = {"/music/title.mid"};
    /** Fill colours of the nested boxes inside a caption panel, outermost first. */
    public static int[] captionColors = {0xFFC56B, 0xFFF5A6};
    public static int confirmButton = 16;
    public static int promptCancelButton = 17;
    public static int menuBackButton = 14;
    public static int promptOkButton = 15;
    public static int menuConfirmButton = 16;
    public static int backButton = 14;
    public static int okButton = 15;
    public static int cancelButton = 17;
}
