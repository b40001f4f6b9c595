/*
 * Port events; the only one reported is a disconnect.
 */
package com.jalrator.rfidlib.port;

public enum EPortEven {
    PORT_EVENT_DISCONNECTED
}
