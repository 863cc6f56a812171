package ru.syvitro.vkplayer.model;

/**
 * EventBus event: the pull progress of the RefreshView whose tag names the fragment it belongs to.
 */
public class Refresh {
    private final String tag;
    private final int progress;

    public Refresh(String tag, int progress) {
        this.tag = tag;
        this.progress = progress;
    }

    public String getTag() {
        return tag;
    }

    public int getProgress() {
        return progress;
    }
}
