/*
 * Carries one search result as plain public fields; seeds and leechs are kept as text, as
 * DatabaseHelper stores them, and the class is Serializable.
 */
package pr.adcda.bilbaora.model;

import java.io.Serializable;

public final class TorrentItem implements Serializable {

    public String title;
    public String size;
    public String genre;
    public String leechs;
    public String magnet;
    public String seeds;
    public String dateAdded;
    public String torrentFileUrl;
    public String pageParameter;
    public int providerId;

    /**
     * Parameter order differs from field order: size comes second, dateAdded fifth and seeds
     * eighth, so callers must match positions.
     */
    public TorrentItem(String title, String size, String genre, String leechs, String dateAdded, String magnet, String torrentFileUrl, String seeds, int providerId, String pageParameter) {
        this.title = title;
        this.size = size;
        this.genre = genre;
        this.leechs = leechs;
        this.dateAdded = dateAdded;
        this.magnet = magnet;
        this.seeds = seeds;
        this.providerId = providerId;
        this.torrentFileUrl = torrentFileUrl;
        this.pageParameter = pageParameter;
    }
}
