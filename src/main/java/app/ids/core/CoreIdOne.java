/*
 * Holds one integer constant named as a resource identifier, with no behavior.
 */
package app.ids.core;

public final class CoreIdOne {

    public static final int resourceId = 2131100272;
}
