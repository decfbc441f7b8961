package com.service.reports;

/**
 * Holds the styleable attribute arrays the custom widgets read, as the chart module's ResourceIds
 * does for its layouts and views.
 */
public final class ResourceIds {

    public final static class Styleable {
        /** Attributes of EditPlacement and EditGoal: 0 allowNegative, 1 caption, 2 readonly. */
        public final static int[] Placement = R.styleable.Placement;
    }
}
