package com.velreza.notification;

public record Notification(String title, String message, long durationMillis, int priority, long createdAt) {
    /**
     * The display lifetime is measured from this timestamp, taken at creation.
     */
    public static Notification of(String t, String m, long d, int p) { return new Notification(t, m, d, p, System.currentTimeMillis()); }
}
