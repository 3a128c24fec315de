package VelviMex;

/**
 * The page-token helpers under the name the paging code uses; see {@link GraphQlUtils}.
 */
public class PaginationState extends GraphQlUtils
{
}
