// Stand-in for com.facebook.LoggingBehavior (Facebook SDK, not served here).
package com.facebook;

public enum LoggingBehavior {
    GRAPH_API_DEBUG_INFO,
    APP_EVENTS,
    REQUESTS
}
