/*
 * Supplies the device profile, creating a new Mag250StbProfile on each call.
 */
package tv.tvip.browser;

import tv.tvip.browser.profiles.BaseStbProfile;
import tv.tvip.browser.profiles.Mag250StbProfile;

public class StbSettings {
	public BaseStbProfile getCurrentProfile() {
		return new Mag250StbProfile();
	}
}
