/*
 * Three completion states, declared in order Empty, Partial, Full.
 */
package VelviMex;

enum CompletionState
{
    Empty, 
    Partial, 
    Full
}
