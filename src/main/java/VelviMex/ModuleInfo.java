package VelviMex;

/**
 * The description of the module a connection belongs to; its users only pass it along.
 */
public class ModuleInfo
{
}
