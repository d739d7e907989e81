/*
 * Wraps a ConfigurationDto passed to the constructor and keeps it in a private field.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.custom;

import projekte.hellwachmedien.de.hellwachappwrapper.ConfigurationDto;

public class CustomHeaderTransformer {

    private ConfigurationDto config;

    public CustomHeaderTransformer(ConfigurationDto config) {

        this.config = config;

    }


}
