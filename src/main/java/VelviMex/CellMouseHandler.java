package VelviMex;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse events that MouseCellEditor is asked about.
 */
interface CellMouseHandler {

    /**
     * Gets each mouse event as it is passed on, unchanged.
     */
    void handleMouseEvent(MouseEvent e);
}
