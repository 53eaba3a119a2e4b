package dream;

/** The two button rows that drawButton cuts from the cell sheet instead of the button sheet. */
public final class SpriteIds {
    public static int cellOkButton = 15;
    public static int cellCancelButton = 17;
}
