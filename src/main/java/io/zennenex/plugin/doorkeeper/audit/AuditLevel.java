package io.zennenex.plugin.doorkeeper.audit;

/**
 * The kinds of events the audit trail records.
 */
public enum AuditLevel {
    ACCESS_DENIED,
    ACCESS_GRANTED,
    AUTHENTICATION_FAILED,
    AUTHENTICATION_SUCCESS,
    CONNECTION_DENIED,
    TAMPERED_REQUEST
}
