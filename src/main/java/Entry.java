/**
 * The constructor does not set count, so it starts at zero.
 */
class Entry {
  int count;
  int start;
  String label;
  byte kind;
  String value;

  public Entry(byte kind, int start, String label, String value) {
    this.kind = kind;
    this.start = start;
    this.label = label;
    this.value = value;
  }
}
