class PlayerState
{

    byte mode;
    byte level;
    byte phase;
    byte alive;
    int yOffset;
    int score;
    byte rank;

    PlayerState()
    {
        // Starts with yOffset -40 and phase 0; the other fields start at zero.
        yOffset = -40;
        phase = 0;
    }
}
