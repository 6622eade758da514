/*
 * Contract for recording a shop visit, with the outcome reported through callbacks.
 */
package de.alvera.preiswaechter.bk.api;

import java.util.function.Consumer;

public interface ShopVisitRecorder {
    void recordVisit(String shopId, Consumer<Boolean> onRecorded, Consumer<String> onError);
}
