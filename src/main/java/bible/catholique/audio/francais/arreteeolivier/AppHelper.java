/*
 * Enum with the single constant jlheritaBien, offering one method that takes an activity.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.app.Activity;

import java.lang.ref.WeakReference;

public enum AppHelper {

    jlheritaBien;

    public void createWeakRef(Activity context) {
        new WeakReference<>(context);
    }

}
