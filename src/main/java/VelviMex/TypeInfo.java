package VelviMex;

/**
 * The same type defaults as {@link TypeResolver}.
 */
class TypeInfo extends TypeResolver
{
}
