package com.qualerio.AudioPlayer;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    // Replaces the loaded file, if any, with the one at filePath once that one is ready to play.
    public void load(String filePath) throws IOException
    {
        MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(filePath);
            newPlayer.prepare();
        } catch (IOException e) {
            newPlayer.release();
            throw e;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = newPlayer;
    }

    // Playing and seeking do nothing until a file is loaded.
    public void play()
    {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void seek(double seconds)
    {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) (seconds * 1000));
        }
    }

    // Durations and positions are in seconds; 0 until a file is loaded.
    public double getDuration()
    {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000.0;
    }

    public double currentPositionInSeconds()
    {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition() / 1000.0;
    }
}
