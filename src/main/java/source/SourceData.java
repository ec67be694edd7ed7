package source;

/**
 * The data a ResponseSource holds.
 */
public interface SourceData {
}
