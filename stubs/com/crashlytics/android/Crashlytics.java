/*
 * Stand-in for the Crashlytics kit of the crash-report service (not served by any registry here).
 * It reports nothing.
 */
package com.crashlytics.android;

/**
 * No members here, unlike the real kit class.
 */
public class Crashlytics {
}
