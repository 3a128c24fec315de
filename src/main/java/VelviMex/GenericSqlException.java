/*
 * Package-private DetailedException subtype that adds no fields, constructors or methods of its
 * own.
 */
package VelviMex;

class GenericSqlException extends DetailedException {
}
