import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** From the login screen, register an account with the stand-in, then log in (a wrong password first). */
public class LoginJobTest {

    @Test
    public void registerThenLogIn() throws Exception {
        Jobs.StandIn server = new Jobs.StandIn();
        try {
            GameView game = Jobs.game();
            GameScreen screen = game.frameScreen;
            game.network = new PacketSender(game, "127.0.0.1:" + server.port);
            assertTrue(PacketSender.connect((byte) 1, true));
            // Mode 0 is the screen the following key presses start from.
            screen.setMode(0);

            // Down and OK open 身份登记卡; 返回 must give way back to kind 0.
            Jobs.keys(screen, 2, 5);
            Jobs.press(Jobs.form(game, "身份登记卡"), "返回");
            assertEquals(0, screen.kind);
            screen.keyPressed(5);
            Jobs.form(game, "身份登记卡");
            // The fields are filled directly, in place of typed keys.
            game.forms.accountField.setString("jobuser1");
            game.forms.passwordField.setString("secret12");
            game.forms.confirmField.setString("secret12");
            Jobs.press(Jobs.form(game, "身份登记卡"), "提交");
            server.awaitLine("register jobuser1: created");
            // The server's answer shows as a MESSAGE screen, and OK dismisses it.
            Jobs.frames(game, () -> screen.kind == GameScreen.MESSAGE);
            screen.keyPressed(5);

            Jobs.keys(screen, 1, 5);
            Form login = Jobs.form(game, "登录");
            // The login Form comes prefilled with the account just registered.
            assertEquals("jobuser1", ((TextField) login.get(0)).getString());
            ((TextField) login.get(1)).setString("wrong123");
            Jobs.press(login, "登录");
            server.awaitLine("login jobuser1: refused");
            Jobs.frames(game, () -> screen.kind == GameScreen.MESSAGE);
            screen.keyPressed(5);

            // A single OK now reopens the 登录 Form.
            screen.keyPressed(5);
            login = Jobs.form(game, "登录");
            ((TextField) login.get(1)).setString("secret12");
            Jobs.press(login, "登录");
            server.awaitLine("login jobuser1: ok, no role");
            // stage 1 is where a login with no role ends.
            Jobs.frames(game, () -> screen.stage == 1);
        } finally {
            // Runs even when an assertion fails. It waits for the disconnect and drops what was
            // received, so the next test starts empty.
            server.stop();
        }
    }
}
