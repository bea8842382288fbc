/*
 * Immutable notification value whose factory stamps the creation time that expiry and fading are
 * measured from.
 */
package com.velreza.notification;

public record Notification(String title, String message, long durationMillis, int priority, long createdAt) {
    public static Notification of(String title, String message, long durationMillis, int priority) { return new Notification(title, message, durationMillis, priority, System.currentTimeMillis()); }
}
