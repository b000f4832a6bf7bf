package com.zalsavan.evaluation.autoharness;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link FailureMiner} backed by a thread-safe in-memory buffer.
 *
 * <p>Use {@link #record(FailureRecord)} to add failures as they occur
 * during agent execution. Failures are then processed by the auto-harness
 * loop.
 */
public final class DefaultFailureMiner implements FailureMiner {

    private static final Logger logger = LoggerFactory.getLogger(DefaultFailureMiner.class);

    /**
     * The copy-on-write list lets record() run from agent threads while mine() takes a consistent
     * snapshot, at the cost of a copy on every add.
     */
    private final CopyOnWriteArrayList<FailureRecord> buffer = new CopyOnWriteArrayList<>();

    /** How many failures, from the head of the buffer, the last mine() returned. */
    private volatile int mined;

    /**
     * Records a failure into the buffer.
     *
     * @param failure the failure record to add
     */
    public void record(FailureRecord failure) {
        buffer.add(failure);
        logger.debug("Recorded failure: agent={}, phase={}, error={}",
                failure.agentId(), failure.phase(), failure.errorType());
    }

    /**
     * Convenience factory-and-record method.
     *
     * @param agentId   agent identifier
     * @param phase     execution phase
     * @param error     the thrown error
     */
    public void record(String agentId, String phase, Throwable error) {
        // FailureRecord.of builds the record from the agent, the phase and the thrown error.
        record(FailureRecord.of(agentId, phase, error));
    }

    /**
     * Convenience factory-and-record method with full control.
     *
     * @param agentId     agent identifier
     * @param phase       execution phase
     * @param errorType   fully-qualified error class name
     * @param message     error message
     * @param context     free-form context map
     */
    public void record(String agentId, String phase, String errorType,
                       String message, Map<String, String> context) {
        // Timestamped at the moment of recording, not when the failure happened.
        record(new FailureRecord(agentId, phase, errorType, message, Instant.now(), context));
    }

    @Override
    public List<FailureRecord> mine() {
        // An immutable snapshot, so failures recorded during a loop run do not change the list
        // being processed.
        List<FailureRecord> snapshot = List.copyOf(buffer);
        mined = snapshot.size();
        return snapshot;
    }

    @Override
    public void clear() {
        // Drops only the failures the last mine() returned; record() only appends, so they are the
        // head of the buffer, and a failure arriving while the gate runs stays for the next run.
        for (int i = 0; i < mined; i++) {
            buffer.remove(0);
        }
        mined = 0;
        logger.debug("Failure buffer cleared");
    }

    /** Returns the number of buffered failures. */
    public int size() {
        return buffer.size();
    }
}
