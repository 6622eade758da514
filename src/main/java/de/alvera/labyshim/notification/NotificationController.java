/*
 * Forwards each notification to its own push, with no queueing or state of its own.
 */
package de.alvera.labyshim.notification;

public final class NotificationController {

  public void push(Notification notification) {
    notification.push();
  }
}
