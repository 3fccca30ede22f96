/*
 * Receives a game event from its source, with an event id and index.
 */
package unnamed;

public interface GameEventListener
{
    void onEvent(final Object source, final int eventId, final int index);
}
