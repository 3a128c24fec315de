/*
 * Empty abstract base type that declares no fields or methods.
 */
package VelviMex;

public abstract class AbstractBase
{
}
