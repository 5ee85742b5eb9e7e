/**
 * Answer to the startup question, shown as the toggle line of the settings page.
 */
public final class InputState {
	public static boolean optionEnabled;
}
