import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {
/**
 * 在裁剪区域内绘制图像的一部分
 * @param graphics 目标画布
 * @param img 源图像
 * @param srcX 源图像中被复制区域的左上角x坐标
 * @param srcY 源图像中被复制区域的左上角y坐标
 * @param x 绘制位置的左上角x坐标
 * @param y 绘制位置的左上角y坐标
 * @param width 被复制区域的宽度
 * @param height 被复制区域的高度
 */
static void drawClipped(Graphics graphics, Image img, int srcX, int srcY, int x, int y, int width, int height){
  // Clips to the destination rectangle and shifts the image so source (srcX, srcY) lands there. For
  // example, source x 20 at destination 50 draws the image at 30. The clip is then reset to the
  // full screen, so any clip the caller set is lost.
  if(img != null){
    graphics.setClip(x, y, width, height);
    graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  } else {
    System.out.println("Image Null");
  }
}

public static void drawOutlinedText(Graphics graphics, int color, int outlineColor, String s, int x, int y, int anchor)
{
    // Eight offset copies in outlineColor form a one-pixel outline, and the text in color is drawn
    // last on top.
    graphics.setColor(outlineColor);
    graphics.drawString(s, x + 1, y, anchor);
    graphics.drawString(s, x - 1, y, anchor);
    graphics.drawString(s, x, y + 1, anchor);
    graphics.drawString(s, x, y - 1, anchor);
    graphics.drawString(s, x - 1, y - 1, anchor);
    graphics.drawString(s, x + 1, y - 1, anchor);
    graphics.drawString(s, x - 1, y + 1, anchor);
    graphics.drawString(s, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(s, x, y, anchor);
}

public static void drawShadowText(Graphics graphics, int color, int outlineColor, String s, int x, int y, int anchor)
{
    // Only four orthogonal copies are drawn, so the diagonal corners stay open.
    graphics.setColor(outlineColor);
    graphics.drawString(s, x + 1, y, anchor);
    graphics.drawString(s, x - 1, y, anchor);
    graphics.drawString(s, x, y + 1, anchor);
    graphics.drawString(s, x, y - 1, anchor);
    graphics.setColor(color);
    graphics.drawString(s, x, y, anchor);
}

public static void drawShadow(Graphics graphics, int color, int shadowColor, String s, int x, int y, int anchor)
{
    // One copy offset down and right forms a drop shadow.
    graphics.setColor(shadowColor);
    graphics.drawString(s, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(s, x, y, anchor);
}

public static void drawWrapped(Graphics graphics, String s, int x, int y, int width, int anchor, int color)
{
    graphics.setColor(color);
    // Lines break after a space, comma, question mark or exclamation mark and are one font height
    // apart.
    Vector vector = wrapText(s, graphics.getFont(), width, " ,?!");
    for(int i = 0; i < vector.size(); i++)
        graphics.drawString((String)vector.elementAt(i), x, y + graphics.getFont().getHeight() * i, anchor);
}

/**
 * 把按键的位掩码转换成显示用的符号
 */
public static String keyName(int key)
{
    // Each case is a single-bit key mask; any other value, including combined bits, gives an empty
    // string.
    switch(key)
    {
    case GameCanvas.KEY_NUM0: 
        return "0";

    case GameCanvas.KEY_NUM1: 
        return "1";

    case GameCanvas.KEY_NUM2: 
        return "2";

    case GameCanvas.KEY_NUM3: 
        return "3";

    case GameCanvas.KEY_NUM4: 
        return "4";

    case GameCanvas.KEY_NUM5: 
        return "5";

    case GameCanvas.KEY_NUM6: 
        return "6";

    case GameCanvas.KEY_NUM7: 
        return "7";

    case GameCanvas.KEY_NUM8: 
        return "8";

    case GameCanvas.KEY_NUM9: 
        return "9";

    case GameCanvas.ACTION_UP: 
        return "\u2191";

    case GameCanvas.ACTION_LEFT: 
        return "\u2190";

    case GameCanvas.ACTION_FIRE: 
        return "\u25CF";

    case GameCanvas.ACTION_RIGHT: 
        return "\u2192";

    case GameCanvas.ACTION_DOWN: 
        return "\u2193";

    case GameCanvas.KEY_STAR_MASK: 
        return "*";

    case GameCanvas.KEY_EXTRA_MASK:
        return "#";

    }
    return "";
}

/**
 * @param s 需要被包装的文本
 * @param font 字体
 * @param width 每行最大宽度
 * @param breakChars 换行断点候选字符集合
 */
public static Vector wrapText(String s, Font font, int width, String breakChars) {
  Vector vector = new Vector();
  // 上一行的长度，作为下一行的起始猜测
  int lineLength = 1;
  try {
    // Each pass takes one line off the front of s. A null s or any exception returns the lines
    // collected so far.
    while (!s.equals("")) {
      // A newline at index 0 yields an empty line, and the newline is then skipped.
      int end = s.indexOf("\n");
      // 换行符之前的内容太宽时，按宽度重新断行
      if(end > 0 && font.stringWidth(s.substring(0, end)) > width) {
        end = -1;
      }
      search: {
        if(end == -1) {
          // When the previous line length exceeds what remains, the rest is taken whole if it
          // fits.
          if(lineLength > s.length() && font.stringWidth(s) <= width) {
            end = s.length();
          } else {
            end = Math.min(lineLength, s.length());
            // 太宽则向前找，否则向后找
            int step = font.stringWidth(s.substring(0, end)) > width ? -1 : 1;
            if(end < s.length() || step < 0) {
              do {
                // 找到恰好不超过行宽的最长前缀
                if(font.stringWidth(s.substring(0, end)) <= width
                    && font.stringWidth(s.substring(0, end + 1)) > width) {
                  break;
                }
                end += step;
              } while (end != s.length());
            }
          }
          if(!breakChars.equals("")) {
            int fitEnd = end;
            if(end < s.length()) {
              // 向前找最近的断点字符，找不到则保持原位置
              do {
                // The break character stays at the end of the line. For example, if "ab c" fits
                // from "ab cd", the line is "ab " and "cd" follows.
                if(breakChars.indexOf(s.substring(end - 1, end)) != -1) {
                  // Leaving the block skips restoring the width-based break.
                  break search;
                }
              } while (--end != 0);
              end = fitEnd;
            }
          }
        }
      }
      // This length seeds the next line's search.
      lineLength = end;
      vector.addElement(s.substring(0, lineLength));
      if(lineLength == s.length()) {
        s = "";
        continue;
      }
      s = s.substring(lineLength);
      // 跳过行首的换行符
      if(s.substring(0, 1).equals("\n")) {
        s = s.substring(1);
      }
    }
    return vector;
  }catch(Exception e) {
    System.out.println("getSubsection:" + e);
  }
  return vector;
}
}
