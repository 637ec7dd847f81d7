/*
 * Stand-in for the injection framework's client API (not served by any registry here): the scanning settings
 * that a configurator may change.
 */
package com.guicedee.client.services;

public interface IGuiceConfig<J extends IGuiceConfig<J>>
{
	J setClasspathScanning(boolean value);

	J setAnnotationScanning(boolean value);

	J setAllowPaths(boolean value);

	J setFieldScanning(boolean value);

	J setFieldInfo(boolean value);

	J setIgnoreClassVisibility(boolean value);

	J setIgnoreFieldVisibility(boolean value);

	J setIgnoreMethodVisibility(boolean value);

	J setMethodInfo(boolean value);

	J setPathScanning(boolean value);
}
