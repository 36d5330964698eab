/*
 * MIDlet lifecycle entry point: the constructor keeps a static handle to itself and reads the
 * version and site URL from the application properties. startApp starts the game task on its first
 * call and resumes the canvas on later calls. pauseApp and destroyApp stop the game and music,
 * save progress, and hand control back to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static boolean destroyed = false;
	public static boolean started = false;
	public static String appVersion;
	public static String siteUrl;
	
	public GameMidlet() {
		instance = this;
        try {
            appVersion = this.getAppProperty("MIDlet-Version");
            siteUrl = this.getAppProperty("SiteURL");
        } catch (Exception e) { }
        // The fallback covers a missing property as well as a failed lookup, so siteUrl is never
        // null afterwards.
        if (siteUrl == null) siteUrl = "http://wap.portal.example ";
	}
	
	public final void startApp() {
		if (!started) {
            started = true;
			// Later calls come from resuming after pauseApp, so the task is not started a second
			// time.
			GameCanvas.startTask(-1);
		} else GameCanvas.instance.showNotify();
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}
	
	public final void pauseApp() {
        GameCore.pauseGame();
		this.notifyPaused();
    }
	
	public final void destroyApp(boolean b) {
		destroyed = true;
		MusicPlayer.stopPlayback();
        if (GameCore.finished) GameCore.saveProgress();
        try {
            // The short pause runs before notifyDestroyed.
            Thread.sleep(200L);
        } catch (Exception ignored) { }
        this.notifyDestroyed();
	}
}
