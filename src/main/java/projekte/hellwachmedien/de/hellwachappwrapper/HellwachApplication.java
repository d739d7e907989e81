/*
 * Application-wide holder for the loaded ConfigurationDto and the manifest values SchuleID and
 * project; onCreate picks the webservice and website base URLs in Constants from project before
 * any activity runs.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class HellwachApplication extends Application {
    ConfigurationDto mainConfiguration;
    /**
     * Stays empty if the meta-data cannot be read; LoadingActivity parses it with
     * Integer.parseInt, so it has to hold a decimal number.
     */
    String schulID="";
    String project=null;

    public void setMainConfiguration(ConfigurationDto dto){
        mainConfiguration=dto;
    }

    public ConfigurationDto getMainConfiguration(){
        return mainConfiguration;
    }

    public String getSchulID(){
        return schulID;
    }

    public String getProject(){
        return project;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure, such as an app without a meta-data bundle, is swallowed and leaves the
        // defaults in place.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle =ai.metaData;
            schulID =(String)aBundle.get("SchuleID");
            project =(String)aBundle.get("project");
        } catch (Exception e) {
        }
        // Only "HELL", in any letter case, selects the first host; every other value, including
        // null, selects the second.
        if("HELL".equalsIgnoreCase(project)){
            Constants.WEBSERVICE_URL ="https://www.project-one.example/";
            Constants.WEBSITE_URL ="https://www.project-one.example/mobile/app/start/";
            Constants.MAIN_WEBSITE_URL="https://www.project-one.example/";
        }else{
            Constants.WEBSERVICE_URL ="https://www.project-two.example/";
            Constants.WEBSITE_URL ="https://www.project-two.example/mobile/app/start/";
            Constants.MAIN_WEBSITE_URL="https://www.project-two.example/";
        }
    }
}
