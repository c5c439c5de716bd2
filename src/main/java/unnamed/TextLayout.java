/*
 * Wraps a range of a string into TextCell lines that fit a pixel width, with a separate width for
 * the first line. Lines break after spaces, hyphens and characters in two wide Unicode ranges, at
 * CR, LF or CRLF, or by force when nothing fits; Hebrew and Arabic runs are measured as one piece.
 * One synchronized shared instance does the work, cancel stops it from another thread, and
 * getLastIndex reports where the last call stopped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLayout
{
    private static final TextLayout instance = new TextLayout();
    private int lastIndexValue = 0;
    /**
     * The last index the loop examined; getLastIndex returns it.
     */
    private int breakIndex = 0;
    /**
     * Volatile so a cancel from another thread is seen inside the loop; it is reset at the start
     * of each call.
     */
    private volatile boolean running = true;
    
    /**
     * Appends to out without clearing it, so existing cells count toward maxLines and decide
     * whether firstLineWidth applies. A negative from becomes 0, a negative to becomes the string
     * length, and maxLines of 0 or less means no limit.
     */
    public final synchronized void wrapText(String str, Vector out, Font f, int firstLineWidth, int lineWidth, int maxLines, int from, int to)
    {
        running = true;
        // Example: from 5 and to 20 give 15; if to is not past from, the whole string length is
        // used.
        lastIndexValue = to > from && from >= 0 ? to - from : str.length();
        lineWidth += ItemListScreen.getTopMargin();
        firstLineWidth = firstLineWidth > 0 ? firstLineWidth : lineWidth;
        char c;
        final int BREAKING_NOT_FOUND_INDEX = -1;
        int currentLineWidth = 0;
        int maxIndex = BREAKING_NOT_FOUND_INDEX;
        int maxW = 0;

        if (from < 0)
        {
            from = 0;
        }         
        
        if (to < 0)
        {
            to = str.length();
        }
        
        int lineStartIndex = from;
        int currentLineIndex;
        
        for (currentLineIndex = from; currentLineIndex < to; currentLineIndex++)
        {
            if (!running)
            {
                return;
            }
            
            breakIndex = currentLineIndex;

            // breakIndex then marks the first character not laid out.
            if (maxLines > 0 && out.size() >= maxLines)
            {
                break;
            }
            
            int maxWidth = out.isEmpty() ? firstLineWidth : lineWidth;
            c = str.charAt(currentLineIndex);
       
            if (c == 13 || c == 10)
            {
                out.addElement(new TextCell(lineStartIndex, currentLineIndex, 0, currentLineWidth));
                currentLineWidth = 0;
                maxIndex = BREAKING_NOT_FOUND_INDEX;
                maxW = 0;
                lineStartIndex = currentLineIndex + 1;
                
                // CRLF counts as one break: in "a\r\nb" the first line is [0,1) and the next
                // starts at 3.
                if ((c == 13) && (lineStartIndex < to) && (str.charAt(lineStartIndex) == 10))
                {
                    lineStartIndex++;
                    currentLineIndex++;
                }
                
                continue;
            }
            
            // Width of the line without the current character(s)
            int prevWidth = currentLineWidth;
            
            if (isRtlChar(c))
            {
                // Measure a whole run of RTL characters at once
                int rtlStart = currentLineIndex;
                
                for (; currentLineIndex < to; currentLineIndex++)
                {
                    char next = str.charAt(currentLineIndex);
                    
                    if (!isRtlChar(next))
                    {
                        // Steps back so the loop increment lands on the first non-RTL character.
                        currentLineIndex--;
                        break;
                    }
                    
                    c = next;
                }
                
                if (currentLineIndex >= to)
                {
                    currentLineIndex = to - 1;
                }
                
                currentLineWidth += f.substringWidth(str, rtlStart, currentLineIndex - rtlStart + 1);
            }
            else
            {
                // Remembers the last break point and the line width before it.
                if (isBreakChar(c))
                {
                    maxIndex = currentLineIndex;
                    maxW = prevWidth;
                }
                
                currentLineWidth += f.charWidth(c);
            }
            
            if (currentLineWidth > maxWidth)
            {
                if (currentLineIndex - lineStartIndex == 0)
                {
                    if (out.isEmpty())
                    {
                        out.addElement(TextCell.EMPTY);  // Nothing fits on the first line, so add an empty one.
                        continue;
                    }
                    
                    currentLineIndex++;
                }
                
                // Overflowing on an ordinary character rewinds to just after the last break: if
                // "ab cd" only fits "ab c", the line is [0,3) with the width of "ab".
                if (!isBreakChar(c))
                {
                    if (maxIndex >= 0)
                    {
                        currentLineIndex = maxIndex + 1;
                        prevWidth = maxW;
                    }
                    else if (out.isEmpty())
                    {
                        // With no break point on the first line, an empty cell is added, so the
                        // text from lineStartIndex carries on against lineWidth.
                        out.addElement(TextCell.EMPTY);
                        continue;
                    }
                }

                // Rewinds so the loop increment restarts at the new line's first character.
                int rewind = currentLineIndex - 1;
                out.addElement(new TextCell(lineStartIndex, currentLineIndex, 0, prevWidth));
                currentLineWidth = 0;
                maxIndex = BREAKING_NOT_FOUND_INDEX;
                maxW = 0;
                lineStartIndex = currentLineIndex;
                currentLineIndex = rewind;
            }
        }

        if (currentLineIndex - lineStartIndex > 0)
        {
            out.addElement(new TextCell(lineStartIndex, currentLineIndex, 0, currentLineWidth));
        }
    }
    
    public static synchronized TextLayout getInstance()
    {
        return instance;
    }
    
    /**
     * Zero only when lastIndexValue is zero, which happens for an empty string; otherwise the last
     * examined index, for example 99 after an unlimited wrap of from 0 to 100.
     */
    public final int getLastIndex()
    {
        if (lastIndexValue > 0)
        {
            return breakIndex;
        }
        
        return 0;
    }
    
    /**
     * The running call returns at its next character without adding the partial line.
     */
    public final void cancel()
    {
        running = false;
    }
    
    private static boolean isBreakChar(char c)
    {
        return " -".indexOf(c) >= 0 || c >= 0x2e80 && c <= 0x9fff || c >= 0xf900 && c <= 0xfaff;
    }
    
    private static boolean isRtlChar(char c)
    {
        return c >= '\u0590' && c <= '\u06ff';
    }
}
