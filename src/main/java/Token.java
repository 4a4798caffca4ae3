class Token {
  byte flag;
  /**
   * Starts as an empty string, not null; flag and index start at zero.
   */
  String text = "";
  int index = 0;

  Token() {
    flag = 0;
  }
}
