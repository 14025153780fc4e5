/*
 * Plays four game sound effects through a SoundPool. The constructor builds the pool, using
 * game-usage audio attributes on Lollipop and later or the older stream-based constructor before
 * that, then loads the clips and keeps the ids that play needs. Each play call scales volume by
 * the current music stream level, and free releases the pool.
 */
package com.veldavia.checkersonline;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class Sounds {
    private int idNewGameSound;
    private int idMoveSound;
    private int idApplauseSound;
    private int idGameOverSound;
    private Context context;

    private SoundPool soundPool;

    /**
     * The ids returned here are what play later passes to SoundPool; each clip is loaded with
     * priority 1.
     */
    private void load() {
        if (soundPool != null) {
            idNewGameSound = soundPool.load(context, R.raw.new_game, 1);
            idMoveSound = soundPool.load(context, R.raw.move, 1);
            idApplauseSound = soundPool.load(context, R.raw.applause, 1);
            idGameOverSound = soundPool.load(context, R.raw.game_over, 1);
        }
    }

    /**
     * Volume is the music stream's current level divided by its maximum, applied to both channels;
     * for example, 6 of 15 gives 0.4. Playback uses priority 1, no looping and normal rate.
     */
    private void play(int id) {
        if (soundPool != null) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float streamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamMaxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / streamMaxVolume;
            soundPool.play(id, streamVolume, streamVolume, 1, 0, 1.0f);
        }
    }

    public Sounds(Context context) {
        this.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        else {
            // Allows up to 10 simultaneous streams on the music stream; the last argument is the
            // sample-rate conversion quality.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        }

        load();
    }

    public void playNewGameSound() { play(idNewGameSound); }

    public void playMoveSound() { play(idMoveSound); }

    public void playApplauseSound() { play(idApplauseSound); }

    public void playGameOverSound() { play(idGameOverSound); }

    public void free() {
        if (soundPool != null) soundPool.release();
    }
}
