public interface SceneListener
{
	/**
	 * Receives the title holder together with the screen for each change.
	 */
	void onChange(TextHolder titleHolder, Screen screen);
}
