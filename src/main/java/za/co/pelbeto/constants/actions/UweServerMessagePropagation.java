package za.co.pelbeto.constants.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Helper utility for propagating fields from a parent UWEServerMessage to a child
 * message using a configurable policy. This avoids repeating boilerplate code.
 */
public final class UweServerMessagePropagation {

    private UweServerMessagePropagation() {}

    /**
     * Populate common/system fields from the provided context (parent) message into the target (child)
     * message according to the provided policy.
     *
     * @param ctx    the parent/source context message providing default values (may be null)
     * @param target the target/child message to populate (null yields null)
     * @param policy the propagation policy to apply (null means SET_IF_ABSENT)
     * @return the populated target message
     */
    public static UWEServerMessage populate(UWEServerMessage ctx,
                                            UWEServerMessage target,
                                            PropagationPolicy policy) {
        // A null target gives null, a null context returns the target unchanged, and a null policy
        // behaves as SET_IF_ABSENT.
        if (target == null) {
            return null;
        }
        if (ctx == null) {
            return target;
        }
        if (policy == null) {
            policy = PropagationPolicy.SET_IF_ABSENT;
        }

        // Socket id
        String applied = apply(policy, target.getSocketId(), ctx.getSocketId());
        if (!Objects.equals(applied, target.getSocketId())) {
            target.setSocketId(applied);
        }

        // Farm id
        UUID appliedFarm = apply(policy, target.getFarmId(), ctx.getFarmId());
        if (!Objects.equals(appliedFarm, target.getFarmId())) {
            target.setFarmId(appliedFarm);
        }

        // Packing shed id
        UUID appliedShed = apply(policy, target.getPackshedId(), ctx.getPackshedId());
        if (!Objects.equals(appliedShed, target.getPackshedId())) {
            target.setPackshedId(appliedShed);
        }

        // Packing session id
        UUID appliedSession = apply(policy, target.getPackingSessionId(), ctx.getPackingSessionId());
        if (!Objects.equals(appliedSession, target.getPackingSessionId())) {
            target.setPackingSessionId(appliedSession);
        }

        // Propagate any context data entries missing in target - snapshot to avoid CME
        if (ctx.getData() != null) {
            Map<String, Object> ctxDataSnapshot;
            // Copied under the context map's lock so concurrent writers cannot break the
            // iteration.
            synchronized (ctx.getData()) {
                ctxDataSnapshot = new HashMap<>(ctx.getData());
            }
            ctxDataSnapshot.forEach((k,v) -> {
                // Keys already in the target win, including keys mapped to null.
                if (!target.getData().containsKey(k)) {
                    target.getData().put(k,v);
                }
            });
        }

        // Merge touchedBy lists without duplicates
        try {
            List<String> ctxTouched = ctx.getTouchedBy();
            if (ctxTouched != null) {
                List<String> ctxSnapshot;
                // The context lock is released before the target lock is taken, so two messages
                // populating each other never hold both locks.
                synchronized (ctxTouched) {
                    ctxSnapshot = new ArrayList<>(ctxTouched);
                }
                if (!ctxSnapshot.isEmpty()) {
                    var targetTouched = target.getTouchedBy();
                    synchronized (targetTouched) {
                        for (String s : ctxSnapshot) {
                            // Nulls are skipped, and new entries are appended after the target's
                            // own in context order.
                            if (s != null && !targetTouched.contains(s)) {
                                targetTouched.add(s);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignore) { /* best-effort */ }

        return target;
    }

    /**
     * Blank strings count as absent. Example: child "" with context "abc" gives "abc" unless the
     * policy is NEVER, while child " " with context null keeps " ".
     */
    private static String apply(PropagationPolicy policy, String childVal, String ctxVal) {
        boolean childPresent = childVal != null && !childVal.isBlank();
        boolean ctxPresent = ctxVal != null && !ctxVal.isBlank();
        return switch (policy) {
            case PREFER_CHILD -> childPresent ? childVal : (ctxPresent ? ctxVal : childVal);
            case PREFER_CONTEXT -> ctxPresent ? ctxVal : childVal;
            case FORCE_CONTEXT_IF_DIFFERENT -> (ctxPresent && !Objects.equals(childVal, ctxVal)) ? ctxVal : childVal;
            case NEVER -> childVal;
            default -> childPresent ? childVal : (ctxPresent ? ctxVal : childVal);
        };
    }

    /**
     * A UUID is absent only when it is null.
     */
    private static UUID apply(PropagationPolicy policy, UUID childVal, UUID ctxVal) {
        boolean childPresent = childVal != null;
        boolean ctxPresent = ctxVal != null;
        return switch (policy) {
            case PREFER_CHILD -> childPresent ? childVal : (ctxPresent ? ctxVal : childVal);
            case PREFER_CONTEXT -> ctxPresent ? ctxVal : childVal;
            case FORCE_CONTEXT_IF_DIFFERENT -> (ctxPresent && !Objects.equals(childVal, ctxVal)) ? ctxVal : childVal;
            case NEVER -> childVal;
            default -> childPresent ? childVal : (ctxPresent ? ctxVal : childVal);
        };
    }
}
