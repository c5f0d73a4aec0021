/*
 * onBind returns null, so components cannot bind to this service. Only start and stop requests
 * reach it.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that PretreDemand stops once the toolbar runs in the foreground. Nothing
 * shows more of its work, so it only stays started until stopped.
 */
public class AieuxDecap extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
