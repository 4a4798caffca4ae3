/*
 * Static helpers for drawing on a MIDP Graphics context; none of them keep state between calls.
 * The string effects draw offset copies in a second colour first and the main text last, which
 * leaves the Graphics colour set to the main colour. wrapText measures text with a Font to split
 * it into lines, and drawWrappedString draws those lines one font height apart.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
    public GraphicsUtil()
    {
    }

    // draws the region (srcX, srcY, width, height) of the image at (x, y)
    static void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int x, int y, int width, 
            int height)
    {
        if(image != null)
        {
            graphics.setClip(x, y, width, height);
            // Moving the draw origin by (-srcX, -srcY) puts image pixel (srcX, srcY) at (x, y),
            // and the clip limits output to width by height pixels; e.g. a 20 px cell at srcX 40
            // is drawn from x - 40.
            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the whole GameConfig screen rather than restored, so any clip
            // the caller had set is lost.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } else
        {
            System.out.println("Image Null");
        }
    }

    public static void drawOutlinedString(Graphics graphics, int color, int outlineColor, String s, int x, int y, 
            int anchor)
    {
        // All eight one-pixel neighbours are drawn first, so the text at (x, y) sits on a closed
        // outline.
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

    public static void drawShadowString(Graphics graphics, int color, int outlineColor, String s, int x, int y, 
            int anchor)
    {
        // Only the four orthogonal neighbours get the second colour, a thinner border than
        // drawOutlinedString's eight.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    public static void drawTwoToneString(Graphics graphics, int color, int shadowColor, String s, int x, int y, 
            int anchor)
    {
        graphics.setColor(shadowColor);
        // One copy offset down and right gives a drop shadow.
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    public static void drawWrappedString(Graphics graphics, String s, int x, int y, int maxWidth, int anchor, 
            int color)
    {
        graphics.setColor(color);
        // Breaks are allowed after a space, comma, question mark or exclamation mark; every line
        // shares the same x and anchor.
        Vector vector = wrapText(s, graphics.getFont(), maxWidth, " ,?!");
        for(int line = 0; line < vector.size(); line++)
            graphics.drawString((String)vector.elementAt(line), x, y + graphics.getFont().getHeight() * line, anchor);

    }

    public static String keyToText(int key)
    {
        switch(key)
        {
        default:
            break;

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
            return "↑";

        case GameCanvas.ACTION_LEFT: 
            return "←";

        case GameCanvas.ACTION_FIRE: 
            return "o";

        case GameCanvas.ACTION_RIGHT: 
            return "→";

        case GameCanvas.ACTION_DOWN: 
            return "↓";

        case GameCanvas.KEY_STAR_MASK: 
            return "*";

        case GameCanvas.KEY_EXTRA_MASK: 
            return "#";
        }
        // Codes without a case give an empty string, so the result can be drawn without a null
        // check.
        return "";
    }

    // splits the text into lines no wider than maxWidth, preferring to break after one of breakChars
    public static Vector wrapText(String s, Font font, int maxWidth, String breakChars)
    {
        Vector vector = new Vector();
        String rest = s;
        // Starts at 1 and afterwards holds the previous line's length, which is the first guess
        // from which the next line's break is searched.
        int lineLength = 1;
        try
        {
            while(!rest.equals(""))
            {
                int end = rest.indexOf("\n");
                // A newline is honoured only if the text before it fits; otherwise that text is
                // wrapped by width. A newline at position 0 gives an empty line.
                if(end > 0 && font.stringWidth(rest.substring(0, end)) > maxWidth)
                    end = -1;
                if(end == -1)
                {
                    if(lineLength > rest.length() && font.stringWidth(rest) <= maxWidth)
                        end = rest.length();
                    else
                    {
                        end = Math.min(lineLength, rest.length());
                        // Steps one character at a time, down if the guess is too wide and up
                        // otherwise, until the prefix fits but one more character would not, or
                        // until the end of the text.
                        int step = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                        if(end < rest.length() || step < 0)
                        {
                            do
                            {
                                if(font.stringWidth(rest.substring(0, end)) <= maxWidth
                                        && font.stringWidth(rest.substring(0, end + 1)) > maxWidth)
                                    break;
                                end += step;
                            } while(end != rest.length());
                        }
                    }
                    if(!breakChars.equals(""))
                    {
                        int fitEnd = end;
                        if(end < rest.length())
                        {
                            search:
                            {
                                do
                                {
                                    // Moves the break back to just after the nearest break
                                    // character, which stays on this line; e.g. with "ab cd" and
                                    // four characters fitting, the lines become "ab " and "cd".
                                    // With none found, the width break stands.
                                    if(breakChars.indexOf(rest.substring(end - 1, end)) != -1)
                                        break search;
                                } while(--end != 0);
                                end = fitEnd;
                            }
                        }
                    }
                }
                lineLength = end;
                vector.addElement(rest.substring(0, end));
                if(end == rest.length())
                {
                    rest = "";
                    continue;
                }
                rest = rest.substring(end);
                // Drops the newline that ended this line so the next line does not start with it.
                if(rest.substring(0, 1).equals("\n"))
                    rest = rest.substring(1);
            }
        }
        catch(Exception exception)
        {
            // Any exception, such as one from null text, ends wrapping and returns the lines
            // collected so far.
            System.out.println("getSubsection:" + exception);
        }
        return vector;
    }
}
