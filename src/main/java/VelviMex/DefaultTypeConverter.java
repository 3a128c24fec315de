/*
 * Concrete TypeConverter that adds and overrides nothing.
 */
package VelviMex;

class DefaultTypeConverter extends TypeConverter
{
}
