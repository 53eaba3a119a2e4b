package dream;

import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It creates the game canvas once; GameCore's constructor shows it,
 * loads the first script and starts the game thread.
 */
public final class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    public static String appName = "Dream";
    private GameCore game;

    protected void startApp() {
        if (game == null) {
            instance = this;
            game = new GameCore();
        }
    }

    /** The phone hides the game: the canvas shows its "press 5" prompt and stops the music. */
    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Asks the phone to open a link; the phone may refuse. */
    public void openUrl(String url) throws Exception {
        platformRequest(url);
    }

    public void quit(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }
}
