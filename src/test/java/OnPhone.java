/*
 * Each test class starts one emulated phone and shares it and its canvas.
 */
import org.junit.BeforeClass;

// 测试基类 — 每个测试类在自己的 JVM 中启动一台模拟手机
public abstract class OnPhone {

    static Phone phone;
    static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        canvas = phone.canvas;
    }
}
