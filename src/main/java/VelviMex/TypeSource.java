package VelviMex;

/**
 * Where an executor's value type comes from (NotReadyTypeSupport keeps it).
 */
class TypeSource
{
}
