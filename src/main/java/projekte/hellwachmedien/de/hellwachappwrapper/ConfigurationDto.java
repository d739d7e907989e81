/*
 * Holds the app configuration fetched from the webservice: layout, name, start URL, colours,
 * offline mode and a banner image with its timestamp. It is Serializable so LoadingActivity can
 * write it to a private file and read it back when the server cannot be reached, while the banner
 * bitmap is kept out of that stream and attached separately.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ConfigurationDto implements Serializable {

	private String appLayout;

	private String appName;

	private String imageUrl;

	private String startUrl;

	private int backgroundColor;

	private int progressColor;

	public long getImageTimestamp() {
		return imageTimestamp;
	}

	public void setImageTimestamp(long imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
	}

	/**
	 * Compared with the last timestamp stored in preferences to decide whether the cached banner
	 * file can be reused.
	 */
	private long imageTimestamp;

	/**
	 * Transient, so a deserialized copy has a null logo until the banner file is decoded and set
	 * again.
	 */
	private transient Bitmap logo;

	private int offlineModus;

	public int getOfflineModus() {
		return offlineModus;
	}

	public void setOfflineModus(int offlineModus) {
		this.offlineModus = offlineModus;
	}

	public int getProgressColor() {
		return progressColor;
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
	}

	public String getStartUrl() {
		return startUrl;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getAppLayout() {
		return appLayout;
	}

	public Bitmap getLogo() {
		return this.logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	public void setAppLayout(String appLayout) {
		this.appLayout = appLayout;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
