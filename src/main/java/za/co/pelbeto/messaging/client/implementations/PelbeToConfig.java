package za.co.pelbeto.messaging.client.implementations;

import com.guicedee.client.services.IGuiceConfig;
import com.guicedee.client.services.lifecycle.IGuiceConfigurator;

/**
 * Implementation of the {@link IGuiceConfigurator} interface.
 * This class provides configurations for the Guice framework, including classpath scanning,
 * annotation scanning, path scanning, and other visibility settings.
 */
public class PelbeToConfig implements IGuiceConfigurator<PelbeToConfig> {

    /**
     * Configures the Guice framework with various settings such as
     * classpath scanning, annotation scanning, and visibility for fields and methods.
     *
     * @param config the current Guice configuration object
     * @return the updated Guice configuration object
     */
    @Override
    public IGuiceConfig<?> configure(IGuiceConfig<?> config) {
        // Class, field and method info is gathered regardless of visibility, so non-public members
        // are also found. The same config instance is changed in place and returned.
        config.setClasspathScanning(true)
              .setAnnotationScanning(true)
              .setAllowPaths(true)
              .setFieldScanning(true)
              .setFieldInfo(true)
              .setIgnoreClassVisibility(true)
              .setIgnoreFieldVisibility(true)
              .setIgnoreMethodVisibility(true)
              .setMethodInfo(true)
              .setPathScanning(true);
        return config;
    }
}
