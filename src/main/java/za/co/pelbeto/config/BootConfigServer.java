package za.co.pelbeto.config;

import com.google.inject.Singleton;
import com.guicedee.guicedinjection.GuiceContext;

import java.io.Serializable;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

/**
 * Root class of the system.
 * <p>
 * Used to boot the system and start the environment
 */
@Log4j2
@Singleton
public class BootConfigServer implements Serializable {
    @Setter
    public static String applicationName = "PelbeTo";
    private static final long serialVersionUID = 1L;

    public static void main(String[] args) {
        // Starts the environment by running injection on the shared GuiceContext instance.
        GuiceContext.instance().inject();
    }

}
