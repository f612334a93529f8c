/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves. It keeps
 * its clip and prints one line when it starts or stops playing, naming its format and size.
 */
package com.nokia.mid.sound;

public class Sound {
  private byte[] data;
  private int format;
  private boolean playing;

  public Sound(byte[] data, int format) {
    this.data = data;
    this.format = format;
  }

  public void play(int loops) {
    playing = true;
    System.out.println("Sound: play format " + format + ", " + data.length + " bytes");
  }

  public void stop() {
    if (playing) {
      playing = false;
      System.out.println("Sound: stop format " + format + ", " + data.length + " bytes");
    }
  }
}
