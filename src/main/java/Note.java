// 表示一个音符
class Note {
  // 时间
  int time;
  // 音符所在按钮列
  char lane;
  char tone;
  char column;
  // 0 未处理，1 完美，3 良好，4 漏击
  byte state = 0;
}
