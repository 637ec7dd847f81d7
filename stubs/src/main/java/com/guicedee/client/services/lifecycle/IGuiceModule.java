/*
 * Stand-in for the injection framework's client API (not served by any registry here): marks a Guice module
 * that the start installs when ServiceLoader finds it.
 */
package com.guicedee.client.services.lifecycle;

public interface IGuiceModule<J extends IGuiceModule<J>>
{
}
