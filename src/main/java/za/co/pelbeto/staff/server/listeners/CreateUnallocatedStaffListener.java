/*
 * Handles the "CreateUnallocatedStaff" event. handleCreateUnallocatedStaff opens an
 * activity-master session for the "GraderSystem" system and hands the session and the message body
 * to consume. consume resolves the enterprise, system, system token and farm one after another. It
 * then creates a placeholder staff member with fixed values, writes the created record into the
 * incoming message's data, and forwards that same message to the PlanFirstSession publisher. The
 * event-bus sender gets a "success" reply only after that whole chain, including the forward, has
 * completed; any failure along the way ends in a 500 failure reply carrying the error text.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffService;

/**
 * Listener responsible for creating the special "Unallocated" staff member
 * and passing the message on to the planning service.
 */
@Log4j2
public class CreateUnallocatedStaffListener extends DefaultStaffListener
{

    /**
     * Publisher that receives the incoming message once the unallocated staff member exists; the
     * "PlanFirstSession" name selects which bound publisher Guice injects, so changing it reroutes
     * the forward.
     */
    @Inject
    @Named("PlanFirstSession")
    private VertxEventPublisher<UWEServerMessage> planFirstSessionPublisher;

    /**
     * Registers the handler under the event address "CreateUnallocatedStaff"; senders to that
     * address get either the "success" reply or a 500 failure from this method.
     */
    @VertxEventDefinition(
            value = "CreateUnallocatedStaff",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "create-unallocated-worker-pool",
                    workerPoolSize = 10
            )
    )
    public Uni<Void> handleCreateUnallocatedStaff(Message<UWEServerMessage> message)
    {
        log.info("🔔 Create unallocated staff event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The callback gets a tuple whose first item is the Mutiny session, and consume runs all
        // its database calls on that one session.
        return SessionUtils.withActivityMaster(
                BootConfigServer.applicationName,
                "GraderSystem",
                t -> {
                    UWEServerMessage serverMessage = message.body();
                    // Only the session's hash code is logged, which is enough to tell concurrent
                    // sessions apart in debug output.
                    log.debug("🏛️ Processing create unallocated staff with session: {}", t.getItem1().hashCode());
                    return consume(t.getItem1(), serverMessage);
                }
        ).onItem().invoke(voidMessage ->
                {
                    // Runs only after consume's Uni emits, so the reply also confirms that the
                    // message was passed to the planning publisher.
                    message.reply("success");
                }
        ).onFailure().invoke(err -> {
            log.error("❌ Failed to process create unallocated staff event", err);
            // Failures from any step land here, including the farm-not-found and JSON errors
            // raised in consume; the text becomes, for example, "CreateUnallocatedStaff - Farm not
            // found".
            message.fail(500, "CreateUnallocatedStaff - " + err.getMessage());
        });
    }

    /**
     * Each step needs the previous result. The enterprise is needed to look up the system and its
     * identity token, and the system and token are passed to both the farm lookup and staff
     * creation, so the nesting cannot be flattened without carrying those values along.
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("👤 Processing create unallocated staff for farm ID: {}", message.getFarmId());

        // The trailing onFailure on this chain only logs; the failure still flows back to
        // handleCreateUnallocatedStaff, which fails the message.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> {
                                    return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                 .chain(system -> {
                                                                     return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                                                  .chain(identityToken -> {
                                                                                                      return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                                                                                        .chain(farm -> {
                                                                                                                            // A missing farm becomes a failed Uni instead of
                                                                                                                            // reaching farm.getName(), so no staff record is
                                                                                                                            // created and the handler fails the message with
                                                                                                                            // 500.
                                                                                                                            if (farm == null) {
                                                                                                                                log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                                                                                                return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                                                                                                                            }

                                                                                                                            // Create unallocated staff with special ID
                                                                                                                            PackingStaff staffMember = new PackingStaff()
                                                                                                                                    .setLastName("Unallocated")
                                                                                                                                    .setFirstName("")
                                                                                                                                    .setIdNumber("-10111")
                                                                                                                                    .setStaffId(StaffService.UnallocatedStaffNumber)
                                                                                                                                    .setUserName("unallocated@company.example");

                                                                                                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                                                                                                                            // Creates the staff member on the farm keyed by the
                                                                                                                            // farm's name, passing the user name both as its own
                                                                                                                            // argument and inside the PackingStaff.
                                                                                                                            return staffService.createStaffMember(session, farm.getName(), farm, staffMember.getUserName(), staffMember, system, identityToken)
                                                                                                                                               .chain(createdStaff -> {
                                                                                                                                                   // writeValueAsString throws a checked exception, so
                                                                                                                                                   // serialisation is wrapped here and any error is
                                                                                                                                                   // returned as a failed Uni rather than thrown out of
                                                                                                                                                   // the lambda.
                                                                                                                                                   try {
                                                                                                                                                       // Adds to the same incoming message instead of
                                                                                                                                                       // building a new one. The planning publisher
                                                                                                                                                       // therefore receives the original farm and session
                                                                                                                                                       // fields, plus "staff" holding the created record as
                                                                                                                                                       // JSON and "staffNumber" holding its staff ID.
                                                                                                                                                       message.getData().put("staff",
                                                                                                                                                               IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                                                                                                            .writeValueAsString(createdStaff));
                                                                                                                                                       message.getData().put("staffNumber", createdStaff.getStaffId());

                                                                                                                                                       log.info("✅ Successfully created unallocated staff with ID: {}", createdStaff.getStaffId());
                                                                                                                                                       // Forwarded only after both keys are written, so
                                                                                                                                                       // whatever consumes the planning message finds them
                                                                                                                                                       // present.
                                                                                                                                                       planFirstSessionPublisher.send(message);
                                                                                                                                                       return Uni.createFrom().voidItem();
                                                                                                                                                   } catch (Exception e) {
                                                                                                                                                       log.error("❌ Error updating message data", e);
                                                                                                                                                       return Uni.createFrom().failure(e);
                                                                                                                                                   }
                                                                                                                                               });
                                                                                                                        });
                                                                                                  });
                                                                 });
                                }
                       ).onFailure().invoke(err -> log.error("❌ Error creating unallocated staff", err));
    }
}
