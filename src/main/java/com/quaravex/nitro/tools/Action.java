package com.quaravex.nitro.tools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * The prerequisites a click can carry. Library.processActions handles them one by one.
 */
public enum Action {
    AUTHENTICATED,
    SUBSCRIBED,
    PASSCODE,
    RESTRICTED,
    GEOLOCATION;

    /**
     * @param prerequisites comma separated action names, in any case, for example
     * "authenticated,subscribed"
     * @return the known actions in the given order; empty for null text, and unknown names are
     * left out
     */
    public static Deque<Action> valueOfIfKnown(final String prerequisites) {
        Deque<Action> actions = new ArrayDeque<>();
        if (prerequisites == null) {
            return actions;
        }
        for (String name : prerequisites.split(",")) {
            String actionName = name.trim().toUpperCase(Locale.ROOT);
            for (Action action : Action.values()) {
                if (action.name().equals(actionName)) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }
}
