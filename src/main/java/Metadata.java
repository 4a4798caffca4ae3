/**
 * size starts at zero and every text field starts null.
 */
class Metadata {

  int size = 0;
  String level;
  String name;
  String sizeText;
  String songId;
  String length;
  String url;
}
