/*
 * Builds a tracking event by storing its category, action, label and value under fixed keys
 * through the inherited addContent, with each setter returning this for chaining.
 */
package com.xiaomi.analytics;

public class TrackAction extends Action {

    public TrackAction() {

    }

    public TrackAction setCategory(String category) {
        addContent("_category_", category);
        return this;
    }

    public TrackAction setAction(String action) {
        addContent("_action_", action);
        return this;
    }

    public TrackAction setLabel(String label) {
        addContent("_label_", label);
        return this;
    }

    public TrackAction setValue(long value) {
        // The number is stored as its decimal text, so 42 becomes "42".
        addContent("_value_", value + "");
        return this;
    }
}
