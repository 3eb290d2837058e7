/*
 * Two constants that tell HTTP traffic apart from transport traffic.
 */
package io.zennenex.plugin.doorkeeper.ip.filter.util;

public enum NetworkMode {
  HTTP,
  TRANSPORT
}
