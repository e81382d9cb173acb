package pluto.log;

/**
 * Marker of classes that take part in the result logging.
 */
public interface Log
{
}
