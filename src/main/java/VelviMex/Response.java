package VelviMex;

/**
 * What a {@link ConnectionSource} answers for an executed {@link Command}.
 */
public interface Response
{
}
