/*
 * Runs before startup to set the static enterprise name and activity host on
 * ActivityMasterConfiguration, then reports success.
 */
package za.co.pelbeto.client.implementations;

import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.client.services.lifecycle.IGuicePreStartup;

import io.vertx.core.Future;

import java.util.List;

public class UWEPreStartup
        implements IGuicePreStartup<UWEPreStartup>
{

    @Override
    public List<Future<Boolean>> onStartup() {
        ActivityMasterConfiguration.applicationEnterpriseName = "PelbeTo";
        ActivityMasterConfiguration.setActivityMasterHost("https://activity-host.example");

        // The future is already completed, so startup never waits on this step.
        return List.of(
                Future.succeededFuture(true)
        );
    }
}
