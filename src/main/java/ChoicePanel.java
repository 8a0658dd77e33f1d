/**
 * The quest panel, shown at kind -36 when a server dialog has state 130: the quest text in a
 * scrolling page. Up and down scroll, back closes it.
 */
public final class ChoicePanel {

    private GameView game;

    /** Quest text, from the state-130 dialog that opens the panel; braces mark highlighted words. */
    String text;

    public ChoicePanel(GameView game) {
        this.game = game;
        // scrollOffset is static and shared with the other scrolling pages, so a new panel starts
        // at the top.
        GameScreen.scrollOffset = 0;
    }

    public final void draw() {
        game.drawScrollText(text, GameScreen.scrollOffset, true);
        game.drawNotice("返回", "");
    }

    public final void keyPressed(int key) {
        switch (key) {
            case 1:
                // Up stops at 0; down is not capped here.
                if (--GameScreen.scrollOffset < 0) {
                    GameScreen.scrollOffset = 0;
                }
                return;
            case 2:
                GameScreen.scrollOffset++;
                return;
            case 7:
                // clearScene returns to play and also resets scrollOffset.
                game.frameScreen.clearScene();
                return;
        }
    }
}
