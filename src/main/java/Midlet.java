import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口 — 创建游戏 Canvas 并显示
public class Midlet extends MIDlet {

    public ShooterCanvas canvas;

    /**
     * The canvas is made and its thread started on the first call only. The canvas pauses itself in
     * hideNotify, so pauseApp has nothing to do.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new ShooterCanvas(this);
            canvas.restart();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
