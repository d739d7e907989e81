/*
 * Plain data holder for one offline document: a name, a type, a URL and a modification time, each
 * with a getter and setter and no checks on the values.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

/**
 * One document of the school that SyncUtil keeps offline, as RestClient.getSyncData reads it.
 */
public class OfflineDokument {

	private String name;

	private String typ;

	private String url;

	/**
	 * Kept as a double, so a time with a fractional part is stored as given.
	 */
	private double lastModified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getLastModified() {
		return lastModified;
	}

	public void setLastModified(double lastModified) {
		this.lastModified = lastModified;
	}
}
