package com.zalsavan.quality.tracing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorded run of one agent: its root observations, metadata and the scores attached to it.
 */
public final class AgentTrace {

    private final String id;
    private final String agentId;
    private final String sessionId;
    private final Map<String, Object> metadata;
    private final List<Observation> rootObservations;
    private final List<Score> scores = new CopyOnWriteArrayList<>();

    /** The session id may be null; metadata and observations are copied. */
    public AgentTrace(String id, String agentId, String sessionId, Map<String, Object> metadata,
                      List<Observation> rootObservations) {
        this.id = id;
        this.agentId = agentId;
        this.sessionId = sessionId;
        this.metadata = Map.copyOf(metadata);
        this.rootObservations = List.copyOf(rootObservations);
    }

    public String id() { return id; }

    public String agentId() { return agentId; }

    public String sessionId() { return sessionId; }

    public Map<String, Object> metadata() { return metadata; }

    public List<Observation> rootObservations() { return rootObservations; }

    /** Attaches a score to this trace. */
    public void addScore(Score score) { scores.add(score); }

    /** The scores attached so far, in the order they were added. */
    public List<Score> scores() { return List.copyOf(scores); }
}
