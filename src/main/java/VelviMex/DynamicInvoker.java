package VelviMex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of an object by name, looked up through reflection, so that the object's class
 * need not be known when this code is built. Each method is bound to a numbered slot once and
 * then invoked through the slot.
 */
public class DynamicInvoker
{
  /** Parameter types for bindMethod. */
  protected final Class intClass = int.class;
  protected final Class stringClass = String.class;

  private final Object target;
  private final Method[] methods;

  public DynamicInvoker(Object target, int slots) throws Exception
  {
    if (target == null) {
      // A null target fails at once with code 101, rather than at the first invoke.
      throw new InvalidArgumentException(101, "No object to call.");
    }
    this.target = target;
    // slots fixes how many methods can be bound. A slot outside 0 to slots-1 throws
    // ArrayIndexOutOfBoundsException.
    this.methods = new Method[slots];
  }

  /**
   * Binds the slot to the method of the target's class (public, or declared by the class or a
   * superclass) with this name and these parameter types.
   */
  public void bindMethod(int slot, String name, Class[] parameterTypes) throws Exception
  {
    Method m = null;
    try {
      m = target.getClass().getMethod(name, parameterTypes);
    } catch (NoSuchMethodException e) {
      // getMethod finds only public methods. Declared ones, private included, are then searched
      // from the class upward, and the first found wins. If none is found, the first
      // NoSuchMethodException is thrown.
      for (Class c = target.getClass(); c != null && m == null; c = c.getSuperclass()) {
        try {
          m = c.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
          // look further up
        }
      }
      if (m == null) {
        throw e;
      }
    }
    // Needed so that non-public methods can be invoked.
    m.setAccessible(true);
    // Binding a slot again replaces its earlier method.
    methods[slot] = m;
  }

  /**
   * Calls the method bound to the slot with the arguments and returns its result (null for
   * void). An exception thrown by the method comes out as itself.
   */
  public Object invoke(int slot, Object... args) throws Exception
  {
    Method m = methods[slot];
    if (m == null) {
      throw new InvalidArgumentException(101, "No method bound to slot " + slot + ".");
    }
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      // The reflection wrapper is removed so callers see the method's own exception. Any other
      // throwable is rethrown as an Error.
      Throwable cause = e.getCause();
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw (Error) cause;
    }
  }
}
