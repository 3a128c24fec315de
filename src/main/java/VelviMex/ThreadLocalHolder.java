package VelviMex;

import java.io.Serializable;

/**
 * Holds a value per thread; child threads inherit the value of their parent.
 */
public class ThreadLocalHolder<T extends Serializable>
{
   /**
    * Inheritable, so threads created later copy the creating thread's value.
    */
   private final InheritableThreadLocal<T> value = new InheritableThreadLocal<T>();

   public T get()
   {
      return value.get();
   }

}
