// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics/Fabric, not served here): a kit
// handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
