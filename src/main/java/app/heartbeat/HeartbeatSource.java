package app.heartbeat;

/**
 * Marks a source of heartbeats; HeartbeatInfoImpl receives the set of them as a dependency.
 */
public interface HeartbeatSource {
}
