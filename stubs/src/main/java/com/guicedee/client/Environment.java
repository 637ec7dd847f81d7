/*
 * Stand-in for the injection framework's client API (not served by any registry here): settings read from
 * system properties or the environment.
 */
package com.guicedee.client;

public class Environment
{
	/**
	 * The system property of that name, else the environment variable, else the default value.
	 */
	public static String getSystemPropertyOrEnvironment(String name, String defaultValue)
	{
		String value = System.getProperty(name);
		if (value == null)
		{
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
}
