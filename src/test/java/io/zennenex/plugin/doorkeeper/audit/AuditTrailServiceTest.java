/*
 * Drives the audit trail through its settings and checks which events reach the log by counting
 * and reading the captured lines. It covers auditing switched off, event include and exclude
 * lists, and ignore filters given at startup or applied later as dynamic cluster settings.
 */
package io.zennenex.plugin.doorkeeper.audit;

import static org.junit.Assert.*;

import io.zennenex.plugin.doorkeeper.SecurityPlugin;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import java.util.*;
import java.util.stream.Collectors;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.settings.*;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.junit.*;

public class AuditTrailServiceTest {

    /**
     * Each test instance gets a fresh capture, detached after each test so captures do not pile up
     * on the shared logger.
     */
    private final AuditLogCapture capture = new AuditLogCapture();
    private final List<String> lines = capture.lines;
    private final SearchRequest search = new SearchRequest("logs");
    private ClusterSettings clusterSettings;

    @After
    public void detach() {
        capture.close();
    }

    private AuditTrailService audit(Settings.Builder settings) {
        // The ClusterSettings are kept in a field so a test can later push setting updates through
        // the same object the service was given.
        clusterSettings = new ClusterSettings(settings.build(), new SecurityPlugin(Settings.EMPTY).getSettings().stream()
            .filter(Setting::hasNodeScope).collect(Collectors.toSet()));
        return new AuditTrailService(settings.build(), new SecurityContext(new ThreadContext(Settings.EMPTY)), clusterSettings);
    }

    private static void authenticated(AuditTrailService audit) {
        audit.log(AuditLevel.AUTHENTICATION_SUCCESS, "bob", "/", Collections.emptyList(), null, "rest", null);
    }

    private static Settings.Builder enabled() {
        return Settings.builder().put("audit.enable", true);
    }

    @Test
    public void levels() {
        audit(Settings.builder()).accessDenied("bob", "cluster:a", search);
        assertEquals(0, lines.size());
        AuditTrailService audit = audit(enabled());
        authenticated(audit);
        audit.accessDenied("bob", "cluster:a", search);
        // The authentication success logged just before leaves no line under the default event
        // settings, so only the denial is counted.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("[ACCESS_DENIED] user=[bob] action=[cluster:a] indices=[logs] origin=[local_node]"));
        // The include list names both events but the exclude list removes ACCESS_DENIED, so only
        // the grant adds a line: 1 + 1 = 2.
        audit = audit(enabled().putArray("audit.logfile.events.include", "ACCESS_DENIED", "ACCESS_GRANTED")
            .putArray("audit.logfile.events.exclude", "ACCESS_DENIED"));
        audit.accessDenied("bob", "cluster:a", search);
        audit.accessGranted("bob", "cluster:b", search);
        assertEquals(2, lines.size());
    }

    @Test
    public void ignoreFilter() {
        AuditTrailService audit = audit(enabled().putArray("audit.logfile.events.ignore_filters.f.users", "alice")
            .putArray("audit.logfile.events.ignore_filters.f.requests", "indices:data/read/*"));
        audit.accessGranted("alice", "indices:data/read/search", search);
        audit.accessGranted("bob", "indices:data/read/search", search);
        audit.accessGranted("alice", "indices:data/write/index", search);
        // Filter f ignores only events matching both its user and its action pattern, so alice's
        // search is dropped while bob's search and alice's index write are logged.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("user=[bob]"));
        clusterSettings.applySettings(Settings.builder().putArray("audit.logfile.events.ignore_filters.g.users", "carol").build());
        audit.accessGranted("carol", "indices:data/read/search", search);
        clusterSettings.applySettings(Settings.EMPTY);
        // Filter g ignores carol only while it is applied; once the update is cleared her next
        // grant becomes the third line.
        audit.accessGranted("carol", "indices:data/read/search", search);
        assertEquals(3, lines.size());
    }
}
