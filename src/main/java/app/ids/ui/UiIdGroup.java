/*
 * Holds four integer constants named as user-interface resource identifiers, and contains no
 * logic.
 */
package app.ids.ui;

public final class UiIdGroup {

    public static final int firstUiResourceId = 2131296829;
    public static final int secondUiResourceId = 2131296830;
    public static final int thirdUiResourceId = 2131296968;
    public static final int fourthUiResourceId = 2131296969;
}
