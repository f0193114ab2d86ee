// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
// device, so this one keeps its tone data and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * loop 0 repeats forever; any other count plays that many times.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
