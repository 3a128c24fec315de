/*
 * Swing password field that records its column count and echoes asterisks.
 */
package VelviMex;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField {
  public int columns;

  public MaskedPasswordField(int i) {
    super(i);
    columns = i;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Set after super.updateUI, so the '*' echo is reapplied on every UI refresh.
    setEchoChar('*');
  }
}
