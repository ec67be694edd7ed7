package core;

/**
 * Marker type of the network components.
 */
public interface BaseComponent {
}
