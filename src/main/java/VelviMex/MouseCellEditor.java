/*
 * Table cell editor with no editing component or value: it forwards mouse events that reach the
 * editability check to a CellMouseHandler and treats every cell as editable and selectable.
 * Listeners added here are told editingStopped each time stopCellEditing runs; cancelCellEditing
 * notifies no one.
 */
package VelviMex;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class MouseCellEditor
  implements TableCellEditor
{
  private CellMouseHandler mouseHandler;
  private EventListenerList listeners;
  
  public MouseCellEditor(CellMouseHandler mouseHandler)
  {
    this.mouseHandler = mouseHandler;
    this.listeners = new EventListenerList();
  }
  
  @Override
  public Object getCellEditorValue()
  {
    return null;
  }
  
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    return null;
  }
  
  @Override
  public boolean isCellEditable(EventObject e)
  {
    // Only mouse events are passed to the handler; the answer is true for every event type.
    if ((e instanceof MouseEvent)) {
      this.mouseHandler.handleMouseEvent((MouseEvent)e);
    }
    return true;
  }
  
  @Override
  public boolean shouldSelectCell(EventObject anEvent)
  {
    return true;
  }
  
  @Override
  public boolean stopCellEditing()
  {
    Object[] listenerList = this.listeners.getListenerList();
    // EventListenerList stores class and listener in alternating slots, so the loop steps by two
    // and notifies each listener whose slot class matches, building a new ChangeEvent for each.
    for (int i = 0; i < listenerList.length; i += 2) {
      if (listenerList[i] == CellEditorListener.class) {
        ((CellEditorListener)listenerList[(i + 1)]).editingStopped(new ChangeEvent(this));
      }
    }
    return true;
  }
  
  @Override
  public void cancelCellEditing() {}
  
  @Override
  public void addCellEditorListener(CellEditorListener l)
  {
    this.listeners.add(CellEditorListener.class, l);
  }
  
  @Override
  public void removeCellEditorListener(CellEditorListener l)
  {
    this.listeners.remove(CellEditorListener.class, l);
  }
}
