package unnamed;

import org.junit.Test;

public class SmokeTest {
    static void dump(String tag) throws Exception {
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("introOpen"); f.setAccessible(true);
        System.out.println(tag + " intro=" + (GameData.menuState == null ? null : f.get(GameData.menuState)) + " trans=" + GameCanvas2.transitioning + " brief=" + GameCanvas2.briefingShown + " timer=" + GameCanvas2.briefingTimer + " menu=" + GameCanvas2.menuOpen + " ls=" + GameScreen2.loadStage + " hero=" + (GameCanvas2.hero == null ? "" : GameCanvas2.hero.sprite.posX + "," + GameCanvas2.hero.sprite.posY) + " cam=" + SceneView.cameraX + "," + SceneView.cameraY);
    }
    @Test
    public void runs() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.await(new Phone.Check() { public boolean holds() { return !GameScreen2.exitAllowed; } });
        dump("menu");
        Phone.press(Phone.FIRE);
        Phone.frames(20);
        dump("loaded");
        Phone.press(Phone.POUND);
        dump("after#1");
        Phone.press(Phone.POUND);
        dump("after#2");
        Phone.frames(20);
        dump("later");
        Phone.hold(Phone.RIGHT, 20);
        dump("moved");
    }
}
