/*
 * Called on the manager's handler thread after a successful refresh.
 */
package ru.privara.gmnotifications;

public interface OnNotificationUpdateListener {
    
    /* Интерфейс, реализуемый слушателем. */

    public void onNotificationUpdated();
    
}
