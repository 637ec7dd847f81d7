/*
 * After startup, sends one empty UWEServerMessage to the StartScannerComPorts publisher. The send
 * runs on a Vert.x blocking worker, and the hook returns a single future that holds true once the
 * send returns.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

public class BarcodeServerQueuesPostStartup
    implements IGuicePostStartup<BarcodeServerQueuesPostStartup>, IUWESystem
{
    @Inject
    @Named("StartScannerComPorts")
    private VertxEventPublisher<UWEServerMessage> startServerComPortsPublisher;

    @Inject
    private Vertx vertx;

    @Override
    public List<Future<Boolean>> postLoad()
    {
        return List.of(
            vertx.executeBlocking(() -> {
                startServerComPortsPublisher.send(new UWEServerMessage());
                return true;
            })
        );
    }

    @Override
    public Integer sortOrder()
    {
        // Position among other post-startup hooks.
        return 1000;
    }

}
