package com.facebook;

/**
 * Stand-in for the Facebook SDK's settings; FacebookManager imports it and calls nothing of it.
 */
public final class Settings {
}
