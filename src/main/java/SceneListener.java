public interface SceneListener
{
	/**
	 * Receives the soft key label together with the screen for each press.
	 */
	void onChange(TextHolder softKey, Screen screen);
}
