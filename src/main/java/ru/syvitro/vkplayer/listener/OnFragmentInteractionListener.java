package ru.syvitro.vkplayer.listener;

/**
 * Playback commands that PlayerFragment sends to its host activity.
 */
public interface OnFragmentInteractionListener {
    void playHere(int position);

    void playNext();

    void playPrevious();

    void seekForward();

    void seekBackward();

    void setShuffleMode(boolean what);

    void setRepeatMode(boolean what);

    void pauseMusic();

    void resumeMusic();
}
