/**
 * The constructor does not set fileIndex, so it starts at zero.
 */
class Entry {
  int fileIndex;
  int songId;
  String label;
  byte kind;
  String path;

  public Entry(byte kind, int songId, String label, String path) {
    this.kind = kind;
    this.songId = songId;
    this.label = label;
    this.path = path;
  }
}
