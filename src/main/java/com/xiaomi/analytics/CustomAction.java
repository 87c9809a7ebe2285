package com.xiaomi.analytics;

/**
 * An action made only of the parameters its caller adds.
 */
public class CustomAction extends Action {

    public CustomAction() {
    }
}
