package pr.adcda.bilbaora.model;

import java.io.Serializable;

/**
 * DTO class for storing last search parameters around in Database.
 */
public final class SearchWrapper implements Serializable {
    /**
     * Last search parameters for one provider. The meta table holds one row per provider, and
     * categoryId and sortId default to 0.
     */
    public int providerId;
    public int sortId;
    public int categoryId;
}
