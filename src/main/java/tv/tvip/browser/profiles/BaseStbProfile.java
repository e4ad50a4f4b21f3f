package tv.tvip.browser.profiles;

public abstract class BaseStbProfile {
	public abstract String getUserAgent();

	// Raw resource of the profile's script, -1 for none
	public int getJSInjectResource() {
		return -1;
	}
}
