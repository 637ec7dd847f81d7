/*
 * Starts the scanner on a requested COM port only if the farm's system packing shed defines a
 * scanner for that port. The farm is found through the enterprise, the GraderSystem system and its
 * token, all in one transaction. The start itself is delegated to the singleton
 * RegisterComPortScannerListener, together with the scanner's configured flow. The sender receives
 * "success" on completion, or a 500 failure carrying the error message.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;

@Log4j2
public class StartScannerListener extends DefaultBarcodeListener
{

	/**
	 * No instance count is set here, while the register and delete handlers ask for five.
	 */
	@VertxEventDefinition(
            value = "StartScannerComPort",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "start-server-worker-pool"
            )
    )
    public Uni<Void> handleStartScannerComPort(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd0c Start scanner COM port event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> 
        {
            UWEServerMessage serverMessage = message.body();
            log.debug("\ud83c\udfdb\ufe0f Processing start scanner COM port with session: {}", 
                     session.hashCode());
            return processStartScannerComPort(session, serverMessage);
        }).onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> 
        {
            log.error("\u274c Failed to process start scanner COM port event: {}", err.getMessage(), err);
            message.fail(500, "StartScannerComPort - " + err.getMessage());
        });
    }

    private Uni<Void> processStartScannerComPort(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("\ud83d\udd04 Processing start scanner COM port with session: {}", session.hashCode());


        try
        {
            // Extract COM port from message
            Map<String, Object> data = message.getData();
            // The cast unboxes the stored Integer. A missing key throws NullPointerException and
            // any other type throws ClassCastException; the catch below turns both into a failed
            // Uni.
            int comPort = (int) data.get("comPort");

            log.debug("\ud83d\udd0d Processing COM port: {}", comPort);
            
            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
            // The farm id is resolved before the reactive chain starts, so an error here also
            // reaches the catch below.
            UUID farmId = getSystemFarmId();
            
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
            
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                    .chain(token -> farmService.getFarm(session, farmId, system, token))))
                    .chain(farm -> {
                        // The scanner definition comes from the packing shed's entry for this
                        // port. Its flow name is passed on and is ignored when empty or unknown.
                        PackingShed<?> packingShed = farm.getSystemPackingShed();
                        UWEGraderScannerDefinition scanner = packingShed.getScanner(comPort);
                        
                        if (scanner != null)
                        {
                            // Delegate to the RegisterComPortScannerListener class to start the COM port
                            RegisterComPortScannerListener registerListener = IGuiceContext.get(RegisterComPortScannerListener.class);
                            return registerListener.startComPortReactive(session, comPort, scanner.getFlow());
                        } 
                        else 
                        {
                            // A port without a scanner definition fails the request. This rolls
                            // back the transaction and produces a 500 reply that names the port.
                            return Uni.createFrom().failure(
                                    new IllegalStateException("Scanner not found on COM port: " + comPort));
                        }
                    })
                    .replaceWithVoid();
                
        }
        catch (Exception e)
        {
            log.error("\u274c Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

}
