package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class ShotsTest {
    static void shot(String name) throws Exception {
        Phone.frames(2);
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        ImageIO.write(img, "png", new File("/tmp/shot-" + name + ".png"));
    }
    @Test
    public void shots() throws Exception {
        Phone.newGame();
        shot("a-intro");
        Phone.press(Phone.POUND);
        shot("b-brief");
        Phone.press(Phone.POUND);
        Phone.frames(12);
        shot("c-play");
        Phone.hold(Phone.UP, 10);
        shot("d-play2");
        Phone.press(Phone.POUND);
        shot("e-menu");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.POUND);
        shot("f-help");
        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.POUND);
        shot("g-mission");
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        shot("h-quit");
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        GameData.rowStride = 1;
        GameData.menuState.loseLife();
        Phone.frames(30);
        shot("i-gameover");
    }
}
