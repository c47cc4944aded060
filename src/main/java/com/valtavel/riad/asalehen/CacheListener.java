/*
 * An empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.valtavel.riad.asalehen;

public interface CacheListener {
}
