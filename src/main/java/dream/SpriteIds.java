package dream;

/** The two button rows that drawButton cuts from the cell sheet instead of the button sheet. */
public final class SpriteIds {
    public static int slotSheetFirst = 15;
    public static int slotSheetSecond = 17;
}
