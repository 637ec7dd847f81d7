package za.co.pelbeto.constants.actions;

//This enumeration specifies the actions to be taken when passing an object around.
public enum PropagationPolicy {
    SET_IF_ABSENT,
    PREFER_CHILD,
    PREFER_CONTEXT,
    FORCE_CONTEXT_IF_DIFFERENT,
    NEVER
}
