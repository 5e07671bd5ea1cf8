package pt.elsif.verbapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Classe que contem os sons que devem ser tocados aquando dos eventos na APP
 **/
public class VibraSounds {

    /**
     * These flags are global to the app. Only the value 1 enables sound or vibration.
     */
    public static int TocaSonsAlerta=1;
    public static int VibraAlerta=1;

    /**
     * Creates a new MediaPlayer on every call, released when it has played, and vibrates for one
     * second.
     */
    public static void Play_Fail(Context context) {
        if (TocaSonsAlerta==1) {
            MediaPlayer ring= MediaPlayer.create(context, R.raw.falha);
            ring.setVolume(1.0f, 1.0f);
            ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            ring.start();
        }
        if (VibraAlerta==1) {
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 1000 milliseconds
            v.vibrate(1000);
        }
    }

}
