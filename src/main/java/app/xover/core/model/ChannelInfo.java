/*
 * Immutable pair of display strings for one grid cell. Both are fixed at construction and only
 * read afterwards.
 */
package app.xover.core.model;

/**
 * One cell of the DAB channel grid: the channel label and its frequency text.
 */
public class ChannelInfo {
    private final String title;
    private final String subtitle;

    public ChannelInfo(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
