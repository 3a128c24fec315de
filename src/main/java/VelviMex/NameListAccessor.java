/*
 * Returns the names of the first row from the inherited column list.
 */
package VelviMex;

class NameListAccessor extends ColumnListBase {
  public NameListAccessor() {
  }

  public String[] getNameList() {
    return namesOf(rowAt(0));
  }
}
