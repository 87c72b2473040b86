// Stand-in for MapLibre Native's offline download error: a reason and a message.
package org.maplibre.android.offline;

public final class OfflineRegionError {
    public static final String REASON_CONNECTION = "CONNECTION";
    static final String REASON_OTHER = "OTHER";

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
