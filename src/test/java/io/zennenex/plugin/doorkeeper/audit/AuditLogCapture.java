/*
 * Captures the formatted text of each message logged to the security.audit logger, at INFO,
 * between construction and close, so tests can assert on exact audit lines.
 */
package io.zennenex.plugin.doorkeeper.audit;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.common.logging.Loggers;

/**
 * Collects what the audit trail logs while it is open.
 */
public class AuditLogCapture extends AbstractAppender implements Closeable {

    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Logger logger = ESLoggerFactory.getLogger("security.audit");

    public AuditLogCapture() {
        super("audit", null, null);
        // Started before it is attached so that it accepts events from the first audit call.
        start();
        Loggers.addAppender(logger, this);
        Loggers.setLevel(logger, "INFO");
    }

    @Override
    public void append(LogEvent event) {
        lines.add(event.getMessage().getFormattedMessage());
    }

    @Override
    public void close() {
        // This only detaches; lines collected so far stay readable after close.
        Loggers.removeAppender(logger, this);
    }
}
