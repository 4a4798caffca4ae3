/**
 * Holds the size, position, rise speed and sideways swing state of one bubble.
 */
class Bubble
{

    byte size;
    byte swingRange;
    byte swingOffset;
    byte swingStep;
    int y;
    int x;
    byte riseSpeed;

    Bubble()
    {
        // Starts with y -40 and swingOffset 0; the other fields start at zero.
        y = -40;
        swingOffset = 0;
    }
}
