/*
 * Starts its own emulated phone, selects main menu item 5 and expects the running MIDlet to differ
 * from the game's.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// 退出游戏：MIDlet 结束，模拟器回到启动器
public class ExitTest {

    @Test(timeout = 20000)
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.choose(5);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
