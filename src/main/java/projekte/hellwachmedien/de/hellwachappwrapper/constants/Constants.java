/*
 * Holds three mutable static URL strings; none is assigned here.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.constants;

public class Constants {

    public static String WEBSITE_URL;
    public static String MAIN_WEBSITE_URL;
    public static String WEBSERVICE_URL;

}
