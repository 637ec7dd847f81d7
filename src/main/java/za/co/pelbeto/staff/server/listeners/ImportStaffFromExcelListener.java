/*
 * Turns an uploaded staff spreadsheet into one create-staff event per row. The ImportStaff handler
 * opens a session through SessionUtils.withActivityMaster and passes the tuple's first item to
 * consume. consume decodes the base64 workbook from the message data, parses Sheet1 into
 * PackingStaff rows and publishes a CreateStaff message for each row. Each of those messages
 * copies the farm, packshed, packing session and group routing fields from the incoming message.
 * The sender gets "success" once every row has been handled, or a 500 failure if any step fails.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.staff.server.StaffService;

@Log4j2
public class ImportStaffFromExcelListener
        extends DefaultStaffListener
{
    /**
     * Publisher for the CreateStaff event; each imported row that is not skipped becomes one
     * message on it.
     */
    @Inject
    @Named("CreateStaff")
    private VertxEventPublisher<UWEServerMessage> createStaffPublisher;

    @VertxEventDefinition(value = "ImportStaff")
    public Uni<Void> handleImportStaff(Message<UWEServerMessage> message) {
        log.trace("🔔 Import staff event received");
        
        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", (tuple) -> {
            UWEServerMessage messageData = message.body();
            log.debug("🏛️ Processing import staff with session: {}", tuple.getItem1().hashCode());
            return consume(tuple.getItem1(), messageData);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process import staff event", err);
            // Any failure, whether it comes from opening the session, decoding or parsing, is
            // answered with code 500 and the event name prefixed to the error text.
            message.fail(500, "ImportStaff - " + err.getMessage());
        });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session activeSession, UWEServerMessage message)
    {
        log.trace("📊 Processing staff import from Excel");
        
        try {
            Map<String, Object> datas = message.getData();
            // A base64Output entry is required; if it is missing, toString on null throws and the
            // outer catch turns that into a failed Uni.
            String base64 = datas.get("base64Output").toString();

            // Text that is not valid base64 makes decode throw IllegalArgumentException, which is
            // also handled by the outer catch.
            byte[] excelFile = Base64.getDecoder().decode(base64);
            // Once decoded, the encoded workbook is removed from the incoming message's own data
            // map.
            datas.remove("base64Output");

            // Parse Excel file to extract staff data
            try (java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(excelFile)) {
                // Only the sheet named Sheet1 is read, and each row becomes one PackingStaff.
                List<PackingStaff> packingStaffs = new ImportStaffExcelRow().fromExcel(
                        bais, 
                        PackingStaff.class, 
                        "Sheet1"
                );
                
                log.info("📄 Parsed {} staff records from Excel file", packingStaffs.size());

                // Process each staff member in order
                return Multi.createFrom().iterable(packingStaffs)
                        .onItem().transformToUniAndConcatenate(packingStaff -> {
                            // Every imported row is marked enabled, whatever the spreadsheet says.
                            packingStaff.setEnabled(true);
                            // The row is converted to a map with the shared object mapper, so the
                            // CreateStaff payload uses the same field names as the JSON form of
                            // PackingStaff.
                            Map<String, Object> map = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                    .convertValue(packingStaff, Map.class);
                            
                            // Skip unallocated staff ID
                            if (map.get("staffId") != null && (Integer) map.get("staffId") == StaffService.UnallocatedStaffNumber) {
                                log.debug("⏭️ Skipping unallocated staff with ID -10111");
                                return Uni.createFrom().voidItem();
                            }
                            
                            // Create and publish create staff message
                            UWEServerMessage serverMessage = new UWEServerMessage();
                            serverMessage.setFarmId(message.getFarmId());
                            serverMessage.setPackshedId(message.getPackshedId());
                            serverMessage.setPackingSessionId(message.getPackingSessionId());
                            serverMessage.setGroupName(message.getGroupName());
                            serverMessage.setSendToGroup(message.isSendToGroup());
                            // Each outgoing message gets its own copy of the row map.
                            serverMessage.setData(new java.util.HashMap<>(map));
                            
                            log.debug("👤 Publishing create staff event for staff: {}", packingStaff.getFullName());
                            createStaffPublisher.send(serverMessage);
                            
                            return Uni.createFrom().voidItem();
                        })
                        .collect().asList()
                        .replaceWithVoid();
                        
            } catch (java.io.IOException e) {
                log.error("❌ Cannot read Excel file", e);
                // An IOException from reading the workbook is returned as a failed Uni instead of
                // being thrown.
                return Uni.createFrom().failure(e);
            }
        } catch (Exception e) {
            // Errors thrown before the Multi is built land here. Errors inside the per-row lambda
            // surface later as a failure of the returned Uni.
            log.error("❌ Error processing staff import", e);
            return Uni.createFrom().failure(e);
        }
    }

}
