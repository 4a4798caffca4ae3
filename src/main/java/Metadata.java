/**
 * count starts at zero and every text field starts null.
 */
class Metadata {

  int count = 0;
  String title;
  String version;
  String description;
  String author;
  String icon;
  String name;
}
