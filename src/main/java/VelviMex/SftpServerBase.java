/*
 * An empty subclass of BaseComponent that adds no members.
 */
package VelviMex;

class SftpServerBase extends BaseComponent
{
}
