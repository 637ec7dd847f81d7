package za.co.pelbeto.barcode.server.listeners;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Abstract class for barcode listeners that provides common functionality.
 * 
 * This class implements IUWESystem interface and serves as a base class for
 * concrete barcode listener implementations. It provides common properties
 * and methods that are shared across different barcode listener implementations.
 */
@Log4j2
public abstract class DefaultBarcodeListener implements IUWESystem
{
    /**
     * The name of the grader system used to identify and obtain a unique identity.
     */
    private static final String GraderSystemName = "GraderSystem";

    /**
     * The server message object that contains data to be processed by the listener.
     * This field stores the incoming message data that needs to be accessed by
     * subclasses for processing.
     */
    private UWEServerMessage serverMessage;
    
    /**
     * Consumes a server message for processing.
     * 
     * This method is called to pass a server message to the listener for processing.
     * It can throw an exception if there is an error during message consumption.
     *
     * @param message The server message to be consumed
     * @throws Exception If there is an error during message consumption
     */
    public void consume(UWEServerMessage message) throws Exception
    {
        // Base implementation does nothing - to be overridden by subclasses
    }
    
    /**
     * Performs post-consumption processing.
     * 
     * This method is called after the message has been consumed. It allows
     * subclasses to perform additional processing or cleanup after the message
     * has been processed.
     */
    public void consumeAfter()
    {
        // Base implementation does nothing - to be overridden by subclasses
    }
    
    /**
     * Gets the current server message.
     * 
     * @return The current server message being processed
     */
    public UWEServerMessage getServerMessage()
    {
        // Nothing in this class assigns serverMessage, so subclasses read it only through this
        // getter. consume and consumeAfter do nothing here, and subclasses override them only when
        // they need the hook.
        return serverMessage;
    }
}
