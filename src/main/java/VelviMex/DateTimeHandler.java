package VelviMex;

/**
 * Handler for the date, time and timestamp type codes (91, 92, 93).
 */
class DateTimeHandler implements ValueHandler
{
}
