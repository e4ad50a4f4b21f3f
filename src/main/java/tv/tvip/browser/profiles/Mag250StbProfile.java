/*
 * Profile that supplies the mag250 user agent string and replaces the base class's -1 "no script"
 * default with the raw mag250 script.
 */
package tv.tvip.browser.profiles;

import tv.tvip.app.R;

public class Mag250StbProfile extends BaseStbProfile {
	@Override
	public String getUserAgent() {
		return "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
	}

	@Override
	public int getJSInjectResource() {
		return R.raw.mag250;
	}
}
