/**
 * One high-score slot holding a name, score and hit rate; Keys keeps five per song.
 */
class ScoreRecord {
  byte hitRate;
  /**
   * Starts as an empty string, not null; hitRate and score start at zero.
   */
  String name = "";
  int score = 0;

  ScoreRecord() {
    hitRate = 0;
  }
}
