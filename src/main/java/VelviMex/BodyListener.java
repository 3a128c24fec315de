package VelviMex;

/**
 * A body listener (the name ResponseErrorParser implements); see {@link ResultFilter}.
 */
public interface BodyListener extends ResultFilter
{
}
