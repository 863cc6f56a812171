package ru.syvitro.vkplayer.helper;

/**
 * Commands sent to MusicService and states it broadcasts on the "music" action.
 */
public enum Event {
    MP_PLAY, MP_PAUSE, MP_RESUME, MP_STOP, MP_PREPARING, MP_PREPARED, MP_TICK
}
