/*
 * Serializable holder for one history row, with public id, timestamp in milliseconds and name
 * fields, filled by HistoryDbHelper.getHistory.
 */
package pr.adcda.bilbaora.db2;

import java.io.Serializable;

public final class HistoryEntry implements Serializable {
    public int id;
    public long timestamp;
    public String name;

    public HistoryEntry() {
    }

    public HistoryEntry(final int id, final long timestamp, final String name) {
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
    }
}
