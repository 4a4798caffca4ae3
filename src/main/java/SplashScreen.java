/**
 * The canvas creates one splash screen and calls nothing on it; the splash pages themselves are
 * ScreenManager's states.
 */
public class SplashScreen {

	/**
	 * The canvas argument is not kept; constructing one has no effect.
	 */
	public SplashScreen(GameCanvas canvas) {
	}
}
