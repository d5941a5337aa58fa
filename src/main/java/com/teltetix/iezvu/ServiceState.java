/*
 * Two-valued on or off state that session callbacks report for a service.
 */
package com.teltetix.iezvu;

public enum ServiceState {
    ON,
    OFF
}
