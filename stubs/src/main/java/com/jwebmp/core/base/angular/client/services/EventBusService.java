/*
 * Stand-in for the web component framework (not served by any registry here): the client-side
 * (TypeScript) event-bus service that sends to the server. The Java side only names it in
 * NgComponentReference; the client code that it stands for is not in this tree.
 */
package com.jwebmp.core.base.angular.client.services;

public class EventBusService
{
}
