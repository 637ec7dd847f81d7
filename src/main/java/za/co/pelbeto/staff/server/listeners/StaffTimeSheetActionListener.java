/*
 * Receives staff action events from the event bus and runs the action classes registered for each
 * event's StaffAction inside an activity-master database session. A static scan at class load
 * fills the shared actions map from classes marked StaffActionable. handleStaffUpdate queues each
 * event behind the previous one through the tail future, calls consume, then replies "success" or
 * fails the message with 500. consume first tries to create timesheets for the packing session. It
 * then copies the incoming action onto a fresh injected instance of each registered class and
 * chains performTransactional and performAfter for each, in registration order.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

@Log4j2
@Singleton
public class StaffTimeSheetActionListener implements IUWESystem {
    @Getter
    @Accessors(chain = true)
    @Setter
    private UWEServerMessage serverMessage;
    /**
     * If this is null when consume runs, it is looked up from the injector and kept for later
     * calls.
     */
    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;

    /**
     * Future of the most recently queued update; each new update waits on the current value and
     * installs its own. Read and replaced only inside synchronized(this).
     */
    private CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

    /**
     * Filled once by the static block; the LinkedHashSet per key keeps scan order, which is the
     * order consume runs the actions, and ignores a class added twice.
     */
    protected static final Map<StaffAction, Set<Class<? extends StaffIdentifiableAction<?>>>> actions = new java.util.HashMap<>();

    static {
        // Runs at class load, so the injector's classpath scan must already exist. An annotated
        // interface or abstract class is expanded to its concrete classes, and a concrete class
        // without its own annotation takes the value from the annotated type.
        ScanResult sr = GuiceContext.instance().getScanResult();
        ClassInfoList classesWithAnnotation = sr.getClassesWithAnnotation(StaffActionable.class);
        for (ClassInfo classInfo : classesWithAnnotation) {
            Set<Class<?>> classes = getAllValidClasses(classInfo);
            for (Class<?> aClass : classes) {
                StaffActionable fa = aClass.getAnnotation(StaffActionable.class);
                if (fa == null) {
                    fa = classInfo.loadClass().getAnnotation(StaffActionable.class);
                }
                addActionClass(fa.value(), (Class<? extends StaffIdentifiableAction<?>>) aClass);
            }
        }
        actions.forEach((key, value) -> value.forEach(aClass -> log.trace("\ud83d\udd27 Action [ {}",
            key + "] configured to STIA [" + aClass.getCanonicalName() + "]")));
    }


    /**
     * An interface yields its concrete implementers, an abstract class its concrete subclasses,
     * and any other class only itself. Example: an annotated interface with one abstract and two
     * concrete implementers returns the two concrete classes, and an empty result registers
     * nothing.
     */
    public static Set<Class<?>> getAllValidClasses(ClassInfo a) {
        Set<Class<?>> classes = new HashSet<>();
        if (a.isInterface() || a.isAbstract()) {
            for (ClassInfo subclass : !a.isInterface() ? a.getSubclasses() : a.getClassesImplementing()) {
                if (!subclass.isAbstract() && !subclass.isInterface()) {
                    Class<?> aClass = subclass.loadClass();
                    classes.add(aClass);
                }
            }
        } else {
            Class<?> aClass = a.loadClass();
            classes.add(aClass);
        }
        return classes;
    }

    public static void addActionClass(StaffAction action, Class<? extends StaffIdentifiableAction<?>> clazz) {
        actions.putIfAbsent(action, new LinkedHashSet<>());
        actions.get(action)
            .add(clazz);
    }

    /**
     * The returned Uni completes only after this update has had its turn in the queue and replied
     * to the sender.
     */
    @VertxEventDefinition(value = "StaffUpdate", options = @VertxEventOptions(workerPool = "staff-timesheet-update-pool", worker = false, workerPoolSize = 1, batchMax = 1, instances = 1))
    public Uni<Void> handleStaffUpdate(Message<StaffIdentifiableAction<?>> message) {
        long startNanos = System.nanoTime();
        log.trace("\ud83d\udccb Processing staff update event");
        StaffIdentifiableAction<?> fia = message.body();
        UWEServerMessage serverMessage = fia.getServerMessage();
        // Rejected before joining the queue, so tail is untouched and later updates are not
        // delayed.
        if (serverMessage == null) {
            log.error("\u274c Null Server Message on StaffIdentifiableAction");
            message.fail(500, "Null Server Message on StaffIdentifiableAction");
            return Uni.createFrom().voidItem();
        }

        // Serialize staff update processing to preserve ordering
        CompletableFuture<Void> myFuture = new CompletableFuture<>();
        // Lazy: nothing runs until work is subscribed at the end of the chain below. A synchronous
        // throw from consume is logged and the task completes normally, so the sender gets
        // "success". A failed Uni from consume keeps its failure through eventually and reaches
        // the failure handler below.
        Uni<Void> task = SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple ->
        {
            try {
                return consume(tuple.getItem1(), fia, serverMessage)
                    .onItem().invoke(() -> log.trace("\u2705 Successfully processed staff update event"))
                    .onFailure().invoke(error -> log.error("\u274c Unable to process action", error))
                    .eventually(() -> Uni.createFrom().voidItem());
            } catch (Throwable e) {
                log.error("\u274c Unable to process action", e);
                return Uni.createFrom().voidItem();
            }
        });

        // Both replies are wrapped in try blocks so a throwing reply cannot skip the eventually
        // step. The failure is then recovered, so work always ends by completing myFuture and
        // releasing the next queued update.
        Uni<Void> work = task.onItem()
            .invoke(() -> {
                try {
                    long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                    log.info("\u23f1\ufe0f Staff update processed in {} ms", durationMs);
                    message.reply("success");
                } catch (Throwable t) {
                    log.warn("\u26a0\ufe0f Could not send success reply for staff update message", t);
                }
            })
            .onFailure()
            .invoke(err -> {
                try {
                    long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                    log.warn("\u23f1\ufe0f Staff update failed after {} ms", durationMs);
                    log.error("\u274c Failed to process staff update event", err);
                    message.fail(500, "StaffUpdate - " + err.toString());
                } catch (Throwable t) {
                    log.warn("\u26a0\ufe0f Could not send failure reply for staff update message", t);
                }
            })
            .onFailure()
            .recoverWithNull()
            .replaceWithVoid()
            .eventually(() -> {
                myFuture.complete(null);
                return Uni.createFrom().voidItem();
            });

        // Chain to the end of any in-flight staff update
        CompletableFuture<Void> previous;
        // Example: update A reads the initial completed future and stores fA. Update B then reads
        // fA and stores fB, so B's work is subscribed only after A completes fA in its eventually
        // step.
        synchronized (this) {
            previous = this.tail;
            this.tail = myFuture;
        }
        // A failed previous update does not block this one. If this subscription is cancelled,
        // myFuture is still completed so later updates are not left waiting.
        return Uni.createFrom()
            .completionStage(previous)
            .onFailure()
            .recoverWithNull()
            .replaceWithVoid()
            .chain(() -> work)
            .onCancellation()
            .invoke(() -> myFuture.complete(null));
    }

    /**
     * Returns a lazy chain made of the timesheet pre-check followed by each configured action in
     * set order. A failing action fails the chain, and the actions after it do not run. Fails at
     * once with IllegalStateException when no class is registered for the StaffAction.
     */
    public Uni<Void> consume(Mutiny.Session session, StaffIdentifiableAction<?> fia, UWEServerMessage message) {
        log.trace("\ud83d\udccb Consuming staff action: {}", fia.getStaffAction());
        try {
            // Precondition: ensure timesheets exist for the packing session before applying staff actions
            Uni<Void> preEnsure = Uni.createFrom().voidItem();
            // Only applies when a packing session id is present. A failed pre-check is logged and
            // turned into an empty item, so the actions still run.
            if (message != null && message.getPackingSessionId() != null) {
                try {
                    // Ensure a service instance is available (null-safe)
                    if (staffTimesheetService == null) {
                        staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                    }
                    if (staffTimesheetService != null) {
                        preEnsure = staffTimesheetService.toTimesheets(session, message.getPackingSessionId())
                            .onFailure().invoke(err -> log.warn("\u26a0\ufe0f Failed to pre-ensure timesheets for session {}: {} (continuing without pre-ensure)", message.getPackingSessionId(), String.valueOf(err)))
                            .onFailure().recoverWithUni(err -> Uni.createFrom().nullItem())
                            .replaceWithVoid();
                    }
                } catch (Throwable pre) {
                    log.debug("Precondition ensure-timesheets skipped due to: {}", pre.toString());
                    // proceed without ensuring if service not available
                }
            }
            StaffAction staffAction = fia.getStaffAction();
            Set<Class<? extends StaffIdentifiableAction<?>>> configured = actions.get(staffAction);
            if (configured == null || configured.isEmpty()) {
                log.error("\u274c Action sent without a configured action specified for {}", staffAction);
                return Uni.createFrom()
                    .failure(new IllegalStateException("Action sent without a configured action specified for " + staffAction));
            }

            java.util.List<Uni<Void>> actionOperations = new java.util.ArrayList<>();
            for (Class<? extends StaffIdentifiableAction<?>> aClass : configured) {
                if (aClass == null) {
                    log.error("\u274c Action sent without a configured action specified");
                    continue;
                }
                try {
                    // Each registered class gets its own injected instance filled from the event
                    // body; the body itself is never performed.
                    StaffIdentifiableAction<?> actualFia = IGuiceContext.get(aClass);
                    actualFia.setStaffAction(fia.getStaffAction());
                    actualFia.setId(fia.getId());
                    actualFia.setDatafile(fia.getDatafile());
                    actualFia.setProperties(fia.getProperties());
                    actualFia.setServerMessage(fia.getServerMessage());
                    actualFia.setActionDateTime(fia.getActionDateTime());

                    // performTransactional is called while the list is built, so its type check
                    // and any synchronous throw happen here and skip only this class. performAfter
                    // runs with the same session once the reactive part succeeds.
                    Uni<Void> op = performTransactional(session, actualFia, message)
                        .chain(() -> {
                            actualFia.performAfter(session);
                            return Uni.createFrom().voidItem();
                        });

                    actionOperations.add(op);
                } catch (Throwable T) {
                    log.error("\u274c Cannot execute action on class: {}", aClass.getCanonicalName(), T);
                }
            }
            // When every class was skipped, only the pre-check runs and consume succeeds.
            if (actionOperations.isEmpty()) {
                return preEnsure.replaceWithVoid();
            }
            Uni<Void> chain = preEnsure.replaceWithVoid();
            for (Uni<Void> op : actionOperations) {
                chain = chain.chain(() -> op);
            }
            return chain;
        } catch (Throwable T) {
            log.error("\u274c Cannot execute action message: {}", message, T);
            return Uni.createFrom().failure(T);
        }
    }

    /**
     * Any class other than DefaultStaffAction yields an UnsupportedOperationException failure,
     * which fails the whole chain in consume. A missing server message is replaced with an empty
     * one before performReactive.
     */
    Uni<Void> performTransactional(Mutiny.Session session, StaffIdentifiableAction<?> actualFia, UWEServerMessage message) throws Exception {
        log.trace("\ud83d\udccb Performing transactional operation for action: {}", actualFia.getStaffAction());
        if (actualFia instanceof DefaultStaffAction<?> dsa) {
            if (dsa.getServerMessage() == null) {
                log.warn("\u26a0\ufe0f Action {} has no server message set; setting a default empty message and continuing", actualFia.getClass().getSimpleName());
                dsa.setServerMessage(new UWEServerMessage());
            }
            return dsa.performReactive(session)
                .onItem().invoke(() -> log.debug("\u2705 Timesheet Action performed successfully: {}", actualFia.getClass().getSimpleName()))
                .onFailure().invoke(err -> log.error("\u274c Failed to perform action: {}", actualFia.getClass().getSimpleName(), err));
        }
        return Uni.createFrom().failure(new UnsupportedOperationException("Only reactive DefaultStaffAction is supported by StaffTimeSheetActionListener"));
    }
}
