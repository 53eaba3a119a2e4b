package dream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenMusicPromptThenTitle() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Phone.press(-6);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        assertEquals(2, GameCore.gameState);
    }
}
