package VelviMex;

/// <summary>A simple implementation bundling various column definition lists together.</summary>
class ColumnSetBase extends AbstractColumnSet {

  /// <summary>Memberfield for property ordinal.</summary>
  private int ordinal;

  /// <summary>Memberfield for the output column definitions.</summary>
  private ColumnDefinition[] outputs;

  /// <summary>Memberfield for the input column definitions.</summary>
  private ColumnDefinition[] inputs;

  /**
   * The arrays are kept as passed; a null array makes the count getters throw.
   */
  public ColumnSetBase(int ordinal, ColumnDefinition[] outputs, ColumnDefinition[] inputs)
  {
    this.outputs = outputs;
    this.inputs = inputs;
    this.ordinal = ordinal;
  }

  /// <summary>See <see cref="AbstractColumnSet.Ordinal"/>.</summary>
  public int getOrdinal()
   {
    return ordinal;
   }

  /// <summary>See <see cref="AbstractColumnSet.InputCount"/>.</summary>
  public int getInputCount()
   {
    return inputs.length;
   }

  /// <summary>See <see cref="AbstractColumnSet.OutputCount"/>.</summary>
  public int getOutputCount()
   {
    return outputs.length;
   }

  /// <summary>See <see cref="AbstractColumnSet.GetInput(int)"/>.</summary>
  public ColumnDefinition getInput(int i) throws DataException
   {
    // Valid indexes run from 0 to count minus 1; with 3 inputs, 3 or -1 raises error 3.
    if (i > -1 && i < getInputCount())
    {
      return inputs[i];
     }
    // The message template is filled with the index that was rejected.
    throw new DataException(3, Messages.format("The index '{0}' is out of range.", i));
   }

  /// <summary>See <see cref="AbstractColumnSet.GetOutput(int)"/>.</summary>
  public ColumnDefinition getOutput(int i) throws DataException
   {
    if (i > -1 && i < getOutputCount())
    {
      return outputs[i];
     }
    throw new DataException(3, Messages.format("The index '{0}' is out of range.", i));
   }
 }
