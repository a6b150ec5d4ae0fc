/*
 * Runs a timed letter-guessing bonus game on a full-screen canvas: a question sits above a grid of
 * hidden answer letters, and the player picks letters from a three-row on-screen keyboard with
 * number-key multi-tap, arrow keys or select. loadContent reads images and texts, then
 * resetQuestions loads the parallel question and answer lists and startPuzzle picks one, builds
 * the keyboard and starts a per-second countdown thread. paint redraws everything only while
 * fullyDrawn is false, and otherwise redraws just the keyboard strip; a full paint also detects a
 * solved answer. A solve, a loss, a timeout or a pause sets resultShown and starts the curtain
 * thread in run, whose frames end in a message screen that keyPressed then handles. The UI,
 * countdown and multi-tap timer threads communicate only through shared fields such as paused,
 * keyLocked, countdownThread and lastKey.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BonusCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Supplies text wrapping, line splitting, image loading, the config reader and the screen shown
   * on exit.
   */
  private EBookMIDlet midlet;
  private final Display display;
  private Image background;
  private Image wrongImage;
  private Image scrollUpImage;
  private Image scrollDownImage;
  /**
   * Switches both paint and keyPressed between the puzzle and the curtain/message mode.
   */
  private boolean resultShown;
  /**
   * Set after a solved question that is not the last, so the next confirm moves on within the same
   * list instead of reloading it.
   */
  private boolean pendingNext;
  /**
   * While true the countdown thread waits in its polling loop, and the message screen shows pause
   * texts instead of a result.
   */
  private boolean paused;
  /**
   * Set only by the countdown reaching zero; the next confirm then reloads the whole question
   * list.
   */
  private boolean reloadPending;
  /**
   * Set on entry to keyPressed; handlers that start the curtain return early, leaving it set until
   * paint finishes the curtain.
   */
  private boolean keyLocked;
  /**
   * False forces the next paint to redraw the whole screen; true lets paint redraw only the
   * keyboard strip below y 146.
   */
  private boolean fullyDrawn;
  private String[] questions;
  private String[] answers;
  private String[] questionLines;
  private String[] resultLines;
  private String[] softKeyLabels;
  private String[] pauseTexts;
  private String[] winTexts;
  private String bonusSection;
  private String closeSection;
  private String message;
  private int scrollOffset;
  private int timeLimit;
  private int secondsLeft;
  /**
   * Counts questions picked so far, including the one on screen, since pickNextQuestion increments
   * it when choosing.
   */
  private int questionsAnswered;
  /**
   * Recounted on each full paint; equal to the answer length means every character is revealed.
   */
  private int filledCells;
  private int currentIndex;
  private int cursorRow;
  private int cursorCol;
  private int mistakes;
  /**
   * Height of each black curtain bar, advanced by run and read by paint.
   */
  private int slideOffset;
  /**
   * Key code of the current multi-tap digit, or -1 when no sequence is active.
   */
  private int lastKey;
  private int tapCount;
  /**
   * Number of 13-cell grid rows the answer needs; the question window gets the remaining 7 -
   * lineCount text lines.
   */
  private int lineCount;
  /**
   * Letters A–I, J–R and S–Z; a used letter is replaced by a space, which the cursor skips and
   * paint covers.
   */
  private char[][] keyRows;
  /**
   * Letters chosen correctly plus every non-letter of the answer; paint reveals a cell when any
   * character here matches it.
   */
  private StringBuffer typed;
  private Thread slideThread;
  private Thread countdownThread;
  private KeyThread keyThread;
  private TaggedTextReader strings;
  private Runtime runtime = Runtime.getRuntime();
  
  public BonusCanvas(EBookMIDlet midlet) {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
  }
  
  protected void paint(Graphics graphics) {
    // Result mode: black bars grow from the top and bottom edges by slideOffset on each curtain
    // frame.
    if (this.resultShown)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), this.slideOffset);
      graphics.fillRect(0, getHeight() - this.slideOffset, getWidth(), this.slideOffset);
      
      // Each bar is height/2 + 10 tall at this point, so together they cover the screen before the
      // message is drawn.
      if (this.slideOffset >= getHeight() / 2 + 10)
      {
        // Clearing the field makes run's loop stop at its next check.
        this.slideThread = null;
        
        graphics.setColor(0xFFFFFF);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        
        if (!this.paused)
        {
          // The message is wrapped to the screen width less 20 and its lines are drawn 14 pixels
          // apart, starting 28 pixels above centre.
          this.resultLines = this.midlet.wrapText(this.message, "\r", getWidth() - 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
          
          for (int i = 0; i < this.resultLines.length; i++)
          {
            graphics.drawString(this.resultLines[i], getWidth() / 2, getHeight() / 2 - 28 + i * 14, Graphics.TOP | Graphics.HCENTER);
          }
          
          this.softKeyLabels = new String[2];
          this.softKeyLabels[0] = this.strings.getTagTextFrom(this.closeSection, "left");
          this.softKeyLabels[1] = this.strings.getTagTextFrom(this.closeSection, "right");
        }
        else
        {
          // pauseTexts holds, by index, the two soft-key labels, the pause title, the seconds
          // template and the prefix for the question count.
          graphics.drawString(this.pauseTexts[2], getWidth() / 2, getHeight() / 2 - 28, Graphics.TOP | Graphics.HCENTER);
          // "^" in the pause text is replaced by the remaining seconds
          String pausedText = new StringBuffer(this.pauseTexts[3].substring(0, this.pauseTexts[3].indexOf("^"))).append(this.secondsLeft).append(this.pauseTexts[3].substring(this.pauseTexts[3].indexOf("^") + 1)).toString();
          
          this.resultLines = this.midlet.wrapText(pausedText, "\r", getWidth() - 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          
          for (int i = this.resultLines.length - 1; i >= 0; i--)
          {
            graphics.drawString(this.resultLines[i], getWidth() / 2, getHeight() / 2 - 14 + i * 14, Graphics.TOP | Graphics.HCENTER);
          }
          
          // The question count goes one line below the last wrapped line.
          graphics.drawString(new StringBuffer().append(this.pauseTexts[4]).append(this.questionsAnswered).toString(), getWidth() / 2, getHeight() / 2 - 14 + this.resultLines.length * 14, Graphics.TOP | Graphics.HCENTER);
          
          this.softKeyLabels = new String[2];
          this.softKeyLabels[0] = this.pauseTexts[0];
          this.softKeyLabels[1] = this.pauseTexts[1];
        }
        
        graphics.drawString(this.softKeyLabels[0], 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(this.softKeyLabels[1], getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        
        // With slideOffset back at 0, later paints in this mode draw zero-height bars and no text,
        // so nothing is painted over the message.
        for (int i = this.resultLines.length - 1; i >= 0; i--)
        {
          this.resultLines[i] = null;
        }
        this.resultLines = null;
        this.softKeyLabels[0] = null;
        this.softKeyLabels[1] = null;
        this.softKeyLabels = null;
        
        this.slideOffset = 0;
        // Releases the lock the curtain-starting key handler left set.
        this.keyLocked = false;
      }
      return;
    }
    
    if (!this.fullyDrawn)
    {
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      
      if (this.wrongImage != null)
      {
        // The miss image stays until a correct letter clears wrongImage.
        graphics.drawImage(this.wrongImage, getWidth() / 2 - 1, 2, Graphics.TOP | Graphics.HCENTER);
      }
      
      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      
      // The clock starts at 90 and counts down from 89, shown as minutes and seconds. 75 shows as
      // "1:15" and 65 as "1:05".
      if (this.secondsLeft > 59)
      {
        if (this.secondsLeft - 60 < 10)
        {
          graphics.drawString(new StringBuffer().append("1:0").append(Integer.toString(this.secondsLeft - 60)).toString(), 65, 12, Graphics.TOP | Graphics.RIGHT);
        } else
        {
          graphics.drawString(new StringBuffer().append("1:").append(Integer.toString(this.secondsLeft - 60)).toString(), 65, 12, Graphics.TOP | Graphics.RIGHT);
        }
        
      } else if (this.secondsLeft < 10)
      {
        graphics.drawString(new StringBuffer().append("0:0").append(Integer.toString(this.secondsLeft)).toString(), 65, 12, Graphics.TOP | Graphics.RIGHT);
      }
      else if (this.secondsLeft > 9)
      {
        graphics.drawString(new StringBuffer().append("0:").append(Integer.toString(this.secondsLeft)).toString(), 65, 12, Graphics.TOP | Graphics.RIGHT);
      }
      
      // The question counter is right-aligned near the top right corner.
      graphics.drawString(Integer.toString(this.questionsAnswered), getWidth() - 10, 12, Graphics.TOP | Graphics.RIGHT);
      graphics.setColor(0);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      int j;
      if (this.questionLines.length < 7 - this.lineCount)
        j = this.questionLines.length;
      else
        j = this.scrollOffset + (7 - this.lineCount);
      for (int i = this.scrollOffset; i < j; i++)
      {
        graphics.drawString(this.questionLines[i], getWidth() / 2 - 4, 37 + i * 14 - this.scrollOffset * 14, Graphics.TOP | Graphics.HCENTER);
      }
      
      // The arrows appear only when lines are hidden above or below the window.
      if (this.scrollOffset > 0)
      {
        graphics.drawImage(this.scrollUpImage, getWidth() - 2, 37, Graphics.TOP | Graphics.RIGHT);
      }
      if (this.scrollOffset < this.questionLines.length - (7 - this.lineCount))
      {
        graphics.drawImage(this.scrollDownImage, getWidth() - 2, 35 + 14 * (7 - this.lineCount), Graphics.BOTTOM | Graphics.RIGHT);
      }
      
      graphics.setColor(0);
      // The grid bottom is fixed at y 133 and each row is 13 pixels tall, so lineCount 2 spans y
      // 107 to 133; vertical lines every 12 pixels make 13 cells per row.
      graphics.fillRect(10, 133 - 13 * this.lineCount, 156, 13 * this.lineCount);
      graphics.setColor(0xFFFFFF);
      
      for (int i = 0; i < this.lineCount; i++)
      {
        graphics.drawRect(10, 133 - 13 * this.lineCount + 13 * i, 156, 13);
      }
      
      for (int i = 10; i < 156; i += 12)
      {
        graphics.drawLine(i, 133 - this.lineCount * 13, i, 133);
      }
      // row and col place each answer character in the grid, and cellsLeft counts the cells still
      // free in the current row.
      int row = 0;
      int cellsLeft = 13;
      int col = 0;
      
      // draw the answer grid, revealing letters already guessed
      this.filledCells = 0;
      // Each non-space character gets an orange cell and is drawn in black once any typed
      // character equals it.
      for (int n = 0; n < this.answers[this.currentIndex].length(); n++)
      {
        if (this.answers[this.currentIndex].charAt(n) != ' ')
        {
          graphics.setColor(0xFF6600);
          graphics.fillRect(11 + 12 * col, 134 - 13 * this.lineCount + 13 * row, 11, 12);
          
          for (int i1 = 0; i1 < this.typed.length(); i1++)
          {
            if (this.typed.charAt(i1) != this.answers[this.currentIndex].charAt(n))
              continue;
            graphics.setColor(0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(this.answers[this.currentIndex].substring(n, n + 1), 16 + 12 * col, 135 - 13 * this.lineCount + 13 * row, Graphics.TOP | Graphics.HCENTER);
            
            this.filledCells++;
            break;
          }
          // After the 13th cell of a row the next character starts a new row.
          if (cellsLeft > 1)
          {
            cellsLeft--;
            col++;
          }
          else
          {
            cellsLeft = 13;
            row++;
            col = 0;
          }
        }
        else
        {
          // A space counts as revealed but takes no cell at the start of a row.
          this.filledCells += 1;
          if (col != 0)
          {
            // The distance to the next space is the next word's length plus one. If it exceeds the
            // free cells, the row wraps. For example, with 4 cells left and the next space 6
            // characters on, the word moves to a new row.
            if (this.answers[this.currentIndex].indexOf(" ", n + 1) >= 0) {
              if (this.answers[this.currentIndex].indexOf(" ", n + 1) - n > cellsLeft)
              {
                cellsLeft = 13;
                row++;
                col = 0;
              }
              else if (cellsLeft > 1)
              {
                cellsLeft--;
                col++;
              }
              else
              {
                cellsLeft = 13;
                row++;
                col = 0;
              }
            }
            else if (this.answers[this.currentIndex].length() - n > cellsLeft)
            {
              cellsLeft = 13;
              row++;
              col = 0;
            }
            else if (cellsLeft > 1)
            {
              cellsLeft--;
              col++;
            }
            else
            {
              cellsLeft = 13;
              row++;
              col = 0;
            }
          }
        }
      }
      
      // Solved: the countdown is stopped by clearing its field, and nulling both entries marks the
      // question used so pickNextQuestion skips it.
      if (this.filledCells == this.answers[this.currentIndex].length())
      {
        this.countdownThread = null;
        this.secondsLeft = 0;
        this.questions[this.currentIndex] = null;
        this.answers[this.currentIndex] = null;
        this.resultShown = true;
        
        // Equal counts mean the question just solved was the last one in the list.
        if (this.questionsAnswered == this.questions.length)
        {
          this.message = null;
          this.message = this.winTexts[3];
        }
        else
        {
          if (this.mistakes > 1)
          {
            this.message = null;
            // The "^" and the character after it in the template are replaced by the miss count
            // and a space.
            this.message = new StringBuffer(this.winTexts[2].substring(0, this.winTexts[2].indexOf("^"))).append(this.mistakes).append(" ").append(this.winTexts[2].substring(this.winTexts[2].indexOf("^") + 2)).toString();
          }
          else if (this.mistakes == 1)
          {
            this.message = null;
            this.message = this.winTexts[1];
          }
          else
          {
            this.message = null;
            this.message = this.winTexts[0];
          }
          
          this.pendingNext = true;
        }
        
        // Returning here keeps fullyDrawn false; the curtain thread now drives the repaints.
        startAnimation();
        return;
      }
      
      // Later paints only refresh the keyboard until a change clears this flag.
      this.fullyDrawn = true;
    }
    else
    {
      // The clip limits this redraw to the 54-pixel keyboard strip, repainting its background to
      // erase the old cursor frame.
      graphics.setClip(0, 146, getWidth(), 54);
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    graphics.setColor(0xFF6600);
    // Rows 0 and 1 have nine keys 18 pixels apart from x 9; row 2 has eight keys shifted right to
    // x 17 at y 182.
    if (this.cursorRow < 2)
    {
      graphics.drawRect(9 + 18 * this.cursorCol, 146 + 18 * this.cursorRow, 14, 14);
    }
    else
    {
      graphics.drawRect(17 + 18 * this.cursorCol, 182, 15, 14);
    }
    
    graphics.setColor(0xFFFFFF);
    
    // Used letters, stored as spaces, are covered with white squares.
    for (int i = 0; i < 2; i++)
    {
      for (int j = 0; j < 9; j++)
      {
        if (this.keyRows[i][j] != ' ')
          continue;
        graphics.fillRect(10 + 18 * j, 147 + 18 * i, 14, 14);
      }
    }
    
    for (int j = 0; j < 8; j++)
    {
      if (this.keyRows[2][j] != ' ')
        continue;
      graphics.fillRect(18 + 18 * j, 183, 14, 14);
    }
  }
  
  protected void keyPressed(int keyCode) {
    // Presses are ignored while one is being handled or while a curtain is running.
    if (this.keyLocked)
      return;
    
    this.keyLocked = true;
    
    if (!this.resultShown)
    {
      // These two codes confirm the highlighted letter.
      if ((keyCode == -5) || 
        (keyCode == -6))
      {
        // A letter in the answer is added to typed and triggers a full repaint that reveals every
        // cell holding it.
        if (this.answers[this.currentIndex].indexOf(this.keyRows[this.cursorRow][this.cursorCol]) >= 0)
        {
          this.typed.append(this.keyRows[this.cursorRow][this.cursorCol]);
          this.fullyDrawn = false;
          this.wrongImage = null;
          repaint();
        }
        else
        {
          // Five misses are allowed, so the sixth wrong letter ends the round with the lose
          // message and stops the countdown.
          if (this.mistakes >= 5)
          {
            this.countdownThread = null;
            this.secondsLeft = 0;
            this.mistakes += 1;
            this.resultShown = true;
            this.message = null;
            this.message = this.strings.getTagTextFrom(this.closeSection, "lose");
            this.softKeyLabels = new String[2];
            this.softKeyLabels[0] = this.strings.getTagTextFrom(this.closeSection, "left");
            this.softKeyLabels[1] = this.strings.getTagTextFrom(this.closeSection, "right");
            startAnimation();
            return;
          }
          
          // A wrong letter shows the miss image and counts a mistake.
          this.wrongImage = this.midlet.loadImage("/gp2.png");
          this.fullyDrawn = false;
          this.mistakes += 1;
        }
        // The chosen key is blanked whether it was right or wrong, so it cannot be chosen again.
        this.keyRows[this.cursorRow][this.cursorCol] = ' ';
      }
      else if ((keyCode >= KEY_NUM2) && (keyCode <= KEY_NUM9))
      {
        // multi-tap selection: repeated presses of the same key cycle its letters
        if (this.keyThread != null)
        {
          this.keyThread.cancelled = true;
          this.keyThread = null;
        }
        // Repeating the same digit advances through its letters and wraps. Keys 7 and 9 have four
        // letters and the others three.
        if (this.lastKey == keyCode)
        {
          if ((keyCode == KEY_NUM7) || (keyCode == KEY_NUM9))
          {
            if (this.tapCount < 4)
              this.tapCount += 1;
            else
              this.tapCount = 1;
          }
          else if (this.tapCount < 3)
            this.tapCount += 1;
          else
            this.tapCount = 1;
        }
        else
        {
          this.lastKey = keyCode;
          this.tapCount = 1;
        }
        
        // Each digit press starts a fresh one-second timer, and the cancelled flag keeps older
        // timers from ending the new sequence.
        this.keyThread = new KeyThread();
        this.keyThread.start();
        
        // Digits map like a phone keypad onto the three rows: 2 gives A–C, 5 gives J–L, the fourth
        // tap of 7 gives S at the start of row 2, and 9 gives W–Z.
        switch (keyCode)
        {
        case KEY_NUM2: 
          this.cursorRow = 0;
          if (this.tapCount == 1)
            this.cursorCol = 0;
          else if (this.tapCount == 2)
            this.cursorCol = 1;
          else
            this.cursorCol = 2;
          break;
        case KEY_NUM3: 
          this.cursorRow = 0;
          if (this.tapCount == 1)
            this.cursorCol = 3;
          else if (this.tapCount == 2)
            this.cursorCol = 4;
          else
            this.cursorCol = 5;
          break;
        case KEY_NUM4: 
          this.cursorRow = 0;
          if (this.tapCount == 1)
            this.cursorCol = 6;
          else if (this.tapCount == 2)
            this.cursorCol = 7;
          else
            this.cursorCol = 8;
          break;
        case KEY_NUM5: 
          this.cursorRow = 1;
          if (this.tapCount == 1)
            this.cursorCol = 0;
          else if (this.tapCount == 2)
            this.cursorCol = 1;
          else
            this.cursorCol = 2;
          break;
        case KEY_NUM6: 
          this.cursorRow = 1;
          if (this.tapCount == 1)
            this.cursorCol = 3;
          else if (this.tapCount == 2)
            this.cursorCol = 4;
          else
            this.cursorCol = 5;
          break;
        case KEY_NUM7: 
          this.cursorRow = 1;
          if (this.tapCount == 1)
          {
            this.cursorCol = 6;
          }
          else if (this.tapCount == 2)
          {
            this.cursorCol = 7;
          }
          else if (this.tapCount == 3)
          {
            this.cursorCol = 8;
          }
          else
          {
            this.cursorRow = 2;
            this.cursorCol = 0;
          }
          break;
        case KEY_NUM8: 
          this.cursorRow = 2;
          if (this.tapCount == 1)
            this.cursorCol = 1;
          else if (this.tapCount == 2)
            this.cursorCol = 2;
          else
            this.cursorCol = 3;
          break;
        case KEY_NUM9: 
          this.cursorRow = 2;
          if (this.tapCount == 1)
          {
            this.cursorCol = 4;
          }
          else if (this.tapCount == 2)
          {
            this.cursorCol = 5;
          }
          else if (this.tapCount == 3)
          {
            this.cursorCol = 6;
          }
          else
          {
            this.cursorCol = 7;
          }
          break;
        }
      }
      else if ((keyCode == -3) || 
        (keyCode == -4))
      {
        // Right moves forward, wrapping to the next row and from row 2 back to row 0, then keeps
        // moving past blanked letters.
        if (keyCode == -4)
        {
          if (this.cursorCol < this.keyRows[this.cursorRow].length - 1)
          {
            this.cursorCol += 1;
          }
          else
          {
            if (this.cursorRow < 2) {
              this.cursorRow += 1;
            } else {
              this.cursorRow = 0;
            }
            this.cursorCol = 0;
          }
          
          if (this.keyRows[this.cursorRow][this.cursorCol] == ' ')
          {
            while ((this.cursorCol < this.keyRows[this.cursorRow].length) && (this.keyRows[this.cursorRow][this.cursorCol] == ' ')) {
              if (this.cursorCol < this.keyRows[this.cursorRow].length - 1)
              {
                this.cursorCol += 1;
              }
              else
              {
                if (this.cursorRow < 2) {
                  this.cursorRow += 1;
                } else {
                  this.cursorRow = 0;
                }
                this.cursorCol = 0;
              }
            }
          }
        }
        else if (keyCode == -3)
        {
          // Left mirrors this, wrapping backwards to the end of the previous row.
          if (this.cursorCol > 0)
          {
            this.cursorCol -= 1;
          }
          else
          {
            if (this.cursorRow > 0) {
              this.cursorRow -= 1;
            } else {
              this.cursorRow = 2;
            }
            this.cursorCol = (this.keyRows[this.cursorRow].length - 1);
          }
          
          if (this.keyRows[this.cursorRow][this.cursorCol] == ' ')
          {
            while ((this.cursorCol >= 0) && (this.keyRows[this.cursorRow][this.cursorCol] == ' ')) {
              if (this.cursorCol > 0)
              {
                this.cursorCol -= 1;
              }
              else
              {
                if (this.cursorRow > 0) {
                  this.cursorRow -= 1;
                } else {
                  this.cursorRow = 2;
                }
                this.cursorCol = (this.keyRows[this.cursorRow].length - 1);
              }
            }
          }
        }
      }
      else if ((keyCode == -1) || 
        (keyCode == -2))
      {
        // Up and down scroll the question by one line, bounded by the number of lines that fit
        // above the grid.
        if (keyCode == -1)
        {
          if (this.scrollOffset > 0) {
            this.scrollOffset -= 1;
          }
        }
        else
        {
          if (this.scrollOffset < this.questionLines.length - (7 - this.lineCount)) {
            this.scrollOffset += 1;
          }
        }
        // The question above the keyboard changes, so the next paint is a full one.
        this.fullyDrawn = false;
      }
      
      else if ((keyCode == -7) || 
        (keyCode == KEY_STAR))
      {
        // Pause: the countdown waits while paused is set, and keyLocked stays set until the
        // curtain completes.
        this.resultShown = true;
        this.paused = true;
        startAnimation();
        return;
      }
      
      // keep the cursor off letters that were already used
      if (this.keyRows[this.cursorRow][this.cursorCol] == ' ')
      {
        while ((this.cursorCol < this.keyRows[this.cursorRow].length) && (this.keyRows[this.cursorRow][this.cursorCol] == ' ') && 
          (this.cursorCol < this.keyRows[this.cursorRow].length - 1)) {
          this.cursorCol += 1;
        }
      }
      if (this.keyRows[this.cursorRow][this.cursorCol] == ' ')
      {
        while ((this.cursorCol >= 0) && (this.keyRows[this.cursorRow][this.cursorCol] == ' ') && 
          (this.cursorCol > 0)) {
          this.cursorCol -= 1;
        }
      }
      
      
      repaint();
    }
    else
    {
      // In the message screen this key leaves the game, dropping the loaded images, texts and
      // lists before showing the runway screen; loadContent must run again before the canvas is
      // reused.
      if (keyCode == -7)
      {
        this.background = null;
        this.scrollUpImage = null;
        this.scrollDownImage = null;
        this.closeSection = null;
        
        for (int i = this.pauseTexts.length - 1; i >= 0; i--)
        {
          this.pauseTexts[i] = null;
        }
        this.pauseTexts = null;
        
        for (int i = this.winTexts.length - 1; i >= 0; i--)
        {
          this.winTexts[i] = null;
        }
        this.winTexts = null;
        
        for (int i = this.questions.length - 1; i >= 0; i--)
        {
          this.questions[i] = null;
          this.answers[i] = null;
        }
        this.questions = null;
        this.answers = null;
        this.keyRows[0] = null;
        this.keyRows[1] = null;
        this.keyRows[2] = null;
        this.keyRows = null;
        this.typed = null;
        
        for (int i = this.questionLines.length - 1; i >= 0; i--)
        {
          this.questionLines[i] = null;
        }
        this.questionLines = null;
        
        System.gc();
        this.display.setCurrent(this.midlet.runwayScreen);
        // Clearing countdownThread and paused lets a countdown waiting in its pause loop wake,
        // sleep once more and end.
        this.countdownThread = null;
        this.resultShown = false;
        this.paused = false;
      }
      else if ((keyCode == -5) || 
        (keyCode == -6) || 
        (keyCode == KEY_NUM8))
      {
        // After the last question, confirming starts over with a freshly loaded list.
        if (this.questionsAnswered == this.questions.length)
        {
          resetQuestions();
          startPuzzle();
          this.paused = false;
        }
        else
        {
          // Resuming a pause or moving on after a solve keeps the list. A loss or a timeout, where
          // pendingNext is false or reloadPending is true, reloads it.
          if ((this.paused) || ((this.pendingNext) && (!this.reloadPending)))
          {
            this.pendingNext = false;
          }
          else
          {
            this.reloadPending = false;
            
            resetQuestions();
          }
          
          // A pause resumes the same question with its timer; every other case starts a new
          // puzzle.
          if (!this.paused)
          {
            startPuzzle();
          }
          else
          {
            this.paused = false;
          }
        }
        
        this.fullyDrawn = false;
        this.resultShown = false;
        
        repaint();
      }
    }
    
    this.keyLocked = false;
  }
  
  // closing-curtain animation shown before a result or pause screen
  public void run()
  {
    // Target height for each bar, matching the limit paint checks.
    int i = getHeight() / 2 + 10;
    
    // slideOffset rises by 2 here and by 2 in the body, so frames are drawn at 2, 6, 10 and so on.
    // With height 200 the target is 110, and the frame at 110 is the last one.
    for (this.slideOffset = 0; this.slideOffset <= i; this.slideOffset += 2)
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException e)
      {
      }
      this.slideOffset += 2;
      
      // paint clears slideThread when the bars meet, which ends this loop early.
      if (this.slideThread == null)
        break;
      repaint();
    }
    
    this.slideThread = null;
  }
  
  private void resetQuestions()
  {
    this.wrongImage = null;
    
    if (this.questions != null)
    {
      for (int i = this.questions.length - 1; i >= 0; i--)
      {
        this.questions[i] = null;
        this.answers[i] = null;
      }
      this.questions = null;
      this.answers = null;
    }
    
    // Questions and answers are lines split on carriage returns in the bonuspage section, paired
    // by index.
    this.bonusSection = this.strings.getTagText("bonuspage");
    
    String str = this.strings.getTagTextFrom(this.bonusSection, "questions");
    
    this.questions = this.midlet.splitLines(str, "\r");
    str = null;
    
    str = this.strings.getTagTextFrom(this.bonusSection, "answers");
    this.bonusSection = null;
    this.answers = this.midlet.splitLines(str, "\r");
    str = null;
    
    this.questionsAnswered = 0;
    // Ends any multi-tap sequence, so the next digit starts at its first letter.
    this.lastKey = -1;
    this.tapCount = 0;
    this.reloadPending = false;
    
    System.gc();
  }
  
  private void startPuzzle()
  {
    this.cursorRow = 0;
    this.cursorCol = 0;
    this.mistakes = 0;
    
    // Must run first, because the rest of setup reads currentIndex and lineCount.
    pickNextQuestion();
    
    if (this.questionLines != null)
    {
      for (int i = this.questionLines.length - 1; i >= 0; i--)
      {
        this.questionLines[i] = null;
      }
    }
    this.questionLines = null;
    // Wrapped to the screen width less 13, leaving room for the scroll arrows.
    this.questionLines = this.midlet.wrapText(this.questions[this.currentIndex], "\r", getWidth() - 13, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    
    // characters of the answer that are not letters count as already typed
    this.typed = null;
    this.typed = new StringBuffer("");
    // Each character outside A–Z, including spaces, is appended three times; paint needs only one
    // match to reveal it.
    for (int i = this.answers[this.currentIndex].length() - 1; i >= 0; i--)
    {
      for (int j = 0; j < 3; j++)
      {
        if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(this.answers[this.currentIndex].charAt(i)) >= 0)
          continue;
        this.typed.append(this.answers[this.currentIndex].charAt(i));
      }
    }
    
    this.keyRows = null;
    // A fresh keyboard restores the letters used on the previous question.
    this.keyRows = new char[3][];
    this.keyRows[0] = "ABCDEFGHI".toCharArray();
    this.keyRows[1] = "JKLMNOPQR".toCharArray();
    this.keyRows[2] = "STUVWXYZ".toCharArray();
    this.fullyDrawn = false;
    
    System.out.println(this.answers[this.currentIndex]);
    
    // Together with the next line, the clock shows 90 seconds first and then counts from 89.
    this.timeLimit = 89;
    // One above the first step, so the full "1:30" shows until the countdown's first tick.
    this.secondsLeft = this.timeLimit + 1;
    
    this.countdownThread = null;
    // Each pass sleeps a second, sets secondsLeft to the loop value, from 89 down to 0, and forces
    // a full repaint; while paused it polls every millisecond before sleeping.
    this.countdownThread = new Thread()
    {
      public void run()
      {
        for (int i = BonusCanvas.this.timeLimit; i >= 0; i--)
        {
          while (BonusCanvas.this.paused)
          {
            try
            {
              Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
            }
          }
          try
          {
            Thread.sleep(1000L);
          }
          catch (InterruptedException e)
          {
          }
          // A field that no longer holds this thread is the stop signal from a solve, a loss,
          // leaving the screen or a newer countdown. Checking it after the sleep means at most
          // one more second passes before the thread ends.
          if (BonusCanvas.this.countdownThread != this)
            return;
          BonusCanvas.this.secondsLeft = i;
          BonusCanvas.this.fullyDrawn = false;
          
          BonusCanvas.this.repaint();
        }
        
        // Reaching zero shows the time-out message and marks the list for a reload.
        BonusCanvas.this.resultShown = true;
        BonusCanvas.this.message = null;
        BonusCanvas.this.message = BonusCanvas.this.strings.getTagTextFrom(BonusCanvas.this.closeSection, "time");
        
        BonusCanvas.this.reloadPending = true;
        BonusCanvas.this.startAnimation();
        BonusCanvas.this.countdownThread = null;
      }
    };
    this.countdownThread.start();
  }
  
  private void pickNextQuestion()
  {
    Random random = new Random();
    
    // During the first half of the list questions are drawn at random among unused ones; from then
    // on the first unused one is taken in order. With 10 questions, picks 6 to 10 are sequential.
    if (this.questionsAnswered >= this.questions.length / 2)
    {
      for (int i = 0; i < this.questions.length; i++)
      {
        if (this.questions[i] != null)
        {
          this.currentIndex = i;
          break;
        }
      }
    } else
      do
      {
        this.currentIndex = (Math.abs(random.nextInt()) % this.questions.length);
      }
      while (this.questions[this.currentIndex] == null);
    
    // countLines also trims the stored answer, so the grid layout in paint sees it without outer
    // spaces.
    this.lineCount = countLines();
    this.questionsAnswered += 1;
    this.scrollOffset = 0;
  }
  
  private void startAnimation()
  {
    // A new curtain thread runs this object's run method.
    this.slideThread = new Thread(this);
    this.slideThread.start();
  }
  
  // number of 13-cell grid rows needed for the current answer
  private int countLines()
  {
    int lines = 0;
    int start = 0;
    // Words are packed into 13-character rows, each word followed by one space, and a row is
    // counted when the next word does not fit.
    StringBuffer line = new StringBuffer("");
    
    this.answers[this.currentIndex] = this.answers[this.currentIndex].trim();
    while (start < this.answers[this.currentIndex].length())
    {
      int end = this.answers[this.currentIndex].indexOf(" ", start);
      if (end > 0)
      {
        String word = this.answers[this.currentIndex].substring(start, end);
        if (word.length() + line.length() <= 13)
        {
          line.append(word).append(" ");
        }
        else
        {
          lines++;
          line = new StringBuffer(word).append(" ");
        }
        start = end + 1;
      }
      else
      {
        // The last word adds one row if it fits and two if not. For "GOOD MORNING SUN", "GOOD
        // MORNING " fills 13 characters, "SUN" does not fit, and the result is 2.
        String word = this.answers[this.currentIndex].substring(start, this.answers[this.currentIndex].length());
        if (word.length() + line.length() <= 13)
        {
          lines++;
        }
        else
        {
          lines += 2;
        }
        break;
      }
    }
    
    return lines;
  }
  
  /**
   * Must be called before the canvas is shown, since paint and keyPressed read every field set
   * here and in startPuzzle.
   */
  public void loadContent()
  {
    this.strings = this.midlet.config;
    this.background = this.midlet.loadImage("/gp1.png");
    this.scrollUpImage = this.midlet.loadImage("/a3.png");
    this.scrollDownImage = this.midlet.loadImage("/a4.png");
    
    this.bonusSection = this.strings.getTagText("bonuspage");
    // The close40 section holds the pause, win, lose and time texts and the left and right
    // soft-key labels.
    this.closeSection = this.strings.getTagTextFrom(this.bonusSection, "close40");
    this.pauseTexts = this.midlet.splitLines(this.strings.getTagTextFrom(this.closeSection, "pause"), "\r");
    this.winTexts = this.midlet.splitLines(this.strings.getTagTextFrom(this.closeSection, "win"), "\r");
    this.bonusSection = null;
    
    resetQuestions();
    startPuzzle();
  }
  
  // ends the multi-tap sequence when no key follows within a second
  private class KeyThread extends Thread
  {
    /**
     * Set by keyPressed when another digit arrives before this timer ends.
     */
    public boolean cancelled;
    
    public void run()
    {
      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
      }
      // Once the timer expires uncancelled, the next press of the same digit starts again at its
      // first letter.
      if (!this.cancelled)
      {
        BonusCanvas.this.lastKey = -1;
        BonusCanvas.this.keyThread = null;
      }
    }
  }
}
