package VelviMex;

/**
 * Function that takes an array of doubles as argument
 */
interface ArrayFunction
{
   /**
    * May throw for input it cannot handle.
    */
   double apply( double[] values ) throws Exception;
}
