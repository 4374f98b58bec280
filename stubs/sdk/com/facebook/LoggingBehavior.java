package com.facebook;

/**
 * Stand-in for the Facebook SDK's logging kinds; FacebookManager imports it and uses none.
 */
public enum LoggingBehavior {
}
