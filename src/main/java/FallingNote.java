/** A note of the rhythm mini-game: the digit key that hits it. */
public final class FallingNote {
    int keyDigit;
}
