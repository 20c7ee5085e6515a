package pr.adcda.bilbaora.tags;

/**
 * Serves no other purpose but to mark a given item.
 */
public interface Marker {
}
