/*
 * Preference subclass whose three constructors only pass their arguments to Preference. It behaves
 * like a plain Preference and can be inflated from XML.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class MeurtrRepan extends Preference {

    public MeurtrRepan(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeurtrRepan(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeurtrRepan(Context context) {
        super(context);
    }
}
