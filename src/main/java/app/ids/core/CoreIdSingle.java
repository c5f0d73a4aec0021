/*
 * Holds a single integer constant named as a resource identifier, nothing more.
 */
package app.ids.core;

public final class CoreIdSingle {

    public static final int singleResourceId = 2131820911;
}
