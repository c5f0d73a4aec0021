/*
 * Holds three integer constants named as resource identifiers, and has no behavior.
 */
package app.ids.core;

public final class CoreIdGroup {

    public static final int firstResourceId = 2131493004;
    public static final int secondResourceId = 2131493005;
    public static final int thirdResourceId = 2131493012;
}
