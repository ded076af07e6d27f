/*
 * Stand-in for Crashlytics, which no registry here serves: a plain kit handed to Fabric.with.
 * It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
