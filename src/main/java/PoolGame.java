/*
 * Runs the menu front end and the player-progress layer of a pool game on a 176x220 screen.
 * Screens, sections, slots and rows are byte records inside menuData, which is loaded from
 * menu.bin. Strings are appended after those bytes on first use and are then addressed by offset
 * like the rest of the data. paint draws through paintScreen and then passes the keys to
 * handleKeys, which routes selections through handleAction, onEvent and onCommand; enterScreen
 * resets scroll state, runs onCommand's entry phase and recomputes layout. Coins, level states and
 * play and win counts change in onCommand, startMatch and recordWin and are kept in a record store
 * by loadRecords and saveRecords, and the constructor must run before everything else.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class PoolGame {
   private static GameCanvas gameCanvas;
   private static Image menuBackground;
   private static Image[] cityImages;
   private static Image scrollArrowImage;
   /**
    * Menu bytes: the directory read by findTableStart, the screen and layout tables, and, past the
    * loaded bytes, the runtime string records, each a 2-byte little-endian length followed by
    * writeUTF output. Ints read from it are little-endian.
    */
   public static byte[] menuData;
   /**
    * Has two uses. On screens with rows, lineLengths[row] holds the choice index of an option row.
    * After wrapText, lineLengths[2..] hold the wrapped line lengths. enterScreen zeroes all 150
    * entries before either use.
    */
   private static int[] lineLengths;
   /**
    * 32-byte scratch in which copyString and formatNumber compose a string in writeUTF form: a
    * 2-byte big-endian byte count, then the bytes.
    */
   private static byte[] textBuffer;
   private static byte[] digitBuffer;
   /**
    * Scratch for drawChars and for wrapText's width checks; any text drawn or wrapped through it
    * must stay within 300 chars.
    */
   private static char[] charBuffer;
   private static Font[] fonts;
   /**
    * Heights of fonts 0..2; the layout code adds 1 to them to get the line pitch.
    */
   public static int[] fontHeights;
   /**
    * Id of the shown screen, an index into table 2 of menuData.
    */
   public static int screenId;
   /**
    * Horizontal shift of the scrolled section in pixels; handleKeys moves it in 88-pixel steps and
    * keeps it within 0..scrollMax.
    */
   private static int scrollOffset;
   private static int scrollMax;
   /**
    * First row drawn in the row section; handleKeys moves it so that the selected row stays inside
    * the section's clip.
    */
   private static int firstVisibleRow;
   /**
    * Selected row, 0..rowCount - 1; enterScreen writes it into the outgoing screen's record before
    * resetting it.
    */
   private static int selectedRow;
   /**
    * Number of leading slots skipped in the scrolled section, on screens that have neither rows
    * nor wrapped text.
    */
   private static int firstVisibleSlot;
   /**
    * 1 while the scroll arrow is drawn; computeLayout and paintScreen set it, and enterScreen
    * clears it.
    */
   private static int showScrollbar;
   /**
    * Target screen of the pending type 3 action; onEvent and onCommand may change it before
    * enterScreen uses it.
    */
   private static int nextScreen;
   /**
    * Cleared when bit 0 of the layout flags is set; it decides whether moving past the first or
    * last row jumps to the other end.
    */
   private static boolean cursorWraps;
   /**
    * Cleared when bit 1 of the layout flags is set; it decides whether the selected row gets the
    * highlight color and its own separator image.
    */
   private static boolean highlightVisible;
   /**
    * Set by onEvent; paint calls startMatch once the frame's keys are handled, and startMatch
    * clears it.
    */
   private static boolean matchRequested;
   /**
    * While true, enterScreen leaves the target screen's back link as it is; every entry resets it
    * to false.
    */
   private static boolean skipBackLink;
   private static int rowCount;
   /**
    * Row records of the current screen start right after its slotCount 4-byte slot records, which
    * begin 18 bytes into the screen record.
    */
   private static int rowsStart;
   private static int rowSection;
   /**
    * Offset of the 18-byte section record that holds the rows, whose font and clip height govern
    * row layout.
    */
   private static int rowSectionOffset;
   /**
    * Top of each row relative to the first row, filled by computeLayout. rowY[rowCount] is the
    * total height, so rowY[i + 1] - rowY[i] is the height of row i.
    */
   private static short[] rowY;
   /**
    * Number of 4-byte slot records (text id, type, param, item) starting at slotsStart.
    */
   private static int slotCount;
   private static int slotsStart;
   /**
    * First wrapped line shown; handleKeys moves it a page at a time.
    */
   private static int firstVisibleLine;
   /**
    * Number of lines produced by the last wrapText call.
    */
   public static int lineCount;
   /**
    * Frames left to redraw. paintScreen draws nothing while it is 0, so handlers set it to 1 after
    * a change, and enterScreen sets it to 4.
    */
   public static int repaintTicks;
   /**
    * Per game type and level: 0 marks a bet match, nonzero a challenge whose target comes from
    * levelChallenges.
    */
   private static byte[][] challengeFlags = new byte[][]{{1, 0, 1, 1, 1, 1, 0, 0, 1, 1}, {1, 1, 0, 1, 0, 1, 1, 1, 0, 1}, {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}};
   /**
    * opponent 0..8 per level, indexing both a popup frame and a table 3 string.
    */
   private static byte[][] levelOpponents = new byte[][]{{0, 0, 0, 0, 1, 1, 1, 2, 2, 2}, {3, 3, 3, 3, 4, 4, 4, 5, 5, 5}, {6, 6, 6, 6, 7, 7, 7, 8, 8, 8}};
   /**
    * Per game type and level, a challenge index 0..20 used with table 4, with menu string 52 +
    * index and with GameCanvas.fewestShots.
    */
   private static byte[][] levelChallenges = new byte[][]{{4, 99, 3, 0, 9, 5, 99, 99, 11, 18}, {16, 8, 99, 1, 99, 15, 14, 12, 99, 19}, {2, 7, 20, 99, 10, 99, 6, 99, 17, 13}};
   /**
    * Bits 0..2 are the three option rows of screen 16; 7 has all three set.
    */
   public static int optionFlags = 7;
   /**
    * Purse; recordWin caps it at 9999999 so it fits the 7 digits that formatNumber prints.
    */
   private static int coins = 1000;
   /**
    * Per game type and level: 0 locked, 1 open, 2 won. Levels 0..3 of each type start open, and
    * unlockCup opens the rest cup by cup.
    */
   public static byte[][] levelStates = new byte[][]{{1, 1, 1, 1, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 0, 0, 0, 0, 0, 0}};
   /**
    * Matches started per type and level in mode 0, capped at 100 so that both the byte and the
    * save record can hold the value.
    */
   private static byte[][] playCounts = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Wins per type and level in mode 0, also capped at 100.
    */
   private static byte[][] winCounts = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   private static Image[] rowSeparatorImages;
   private static Image progressImage;
   /**
    * Sprite frames of progressImage, 4 bytes each (width, height, source x, source y). Frames 0..2
    * are the locked, challenge and bet cells, and frame 3 is the won mark.
    */
   private static byte[] progressData;
   private static Image progressSelImage;
   /**
    * Level 0..9 picked in screen 3's triangle grid.
    */
   public static int selectedLevel;
   /**
    * 0 after screen 2, 1 after screen 11, 3 after screen 12 and 2 for event 1's random challenge;
    * startMatch and recordWin change coins and counts only in mode 0.
    */
   private static int mode;
   public static int gameType;
   /**
    * 0 for a bet match against an opponent, 1 for a challenge.
    */
   private static int challengeMode;
   /**
    * Opponent 0..8 taken from levelOpponents.
    */
   private static int opponent;
   /**
    * Challenge 0..20, taken from levelChallenges or chosen at random by event 1.
    */
   private static int challengeIndex;
   private static Image popupsImage;
   private static byte[] popupsData;
   /**
    * Menu string id shown beside the opponent popup on screens 4 to 8.
    */
   private static int currentText;
   /**
    * Taunt id chosen by pickTaunt when a level is picked.
    */
   private static int tauntText;
   /**
    * Coins put on the current bet match, taken from stakeOptions by row 0 of screen 6.
    */
   private static int stake;
   /**
    * Odds divisor 1..9 for the chosen level; a win pays stake * 10 / divisor.
    */
   private static int divisor;
   /**
    * Amount recordWin adds on a win: stake * 10 / divisor for a bet match, 250 for a challenge.
    */
   private static int winnings;
   /**
    * The three stakes offered on screen 6, filled when a bet level is chosen on screen 3.
    */
   private static int[] stakeOptions = new int[]{0, 0, 0};
   private static Image separatorImage;
   /**
    * Pixel width kept for the opponent label; the wrapped text sits to its right.
    */
   private static int labelWidth;
   /**
    * Set by recordWin when a win completes the last unwon level of a type; event 13 consumes it to
    * route to screen 10.
    */
   private static boolean allLevelsWon;
   private static int[] strOffsets;
   private static int[] localizedOffsets;
   /**
    * Next free byte in menuData for appended strings; it only grows.
    */
   private static int nextStrOffset;
   /**
    * Text last decoded by wrapText; lineLengths[2..] are char counts into it.
    */
   private static String messageText;

   // Strings built at runtime are appended to menuData after the 9328 bytes loaded from menu.bin.
   private static void initOffsetTables() {
      // 87 matches getMenuString ids 0..86, and 93 the flat indexes of getLocalizedSlot. -1 marks a
      // string not yet appended.
      strOffsets = new int[87];
      localizedOffsets = new int[93];
      nextStrOffset = 9328;

      for(int index = 0; index < 87; ++index) {
         strOffsets[index] = -1;
      }

      for(int index = 0; index < 93; ++index) {
         localizedOffsets[index] = -1;
      }

   }

   /**
    * Maps a (table, index) pair to one flat slot of localizedOffsets. Each base is the running sum
    * of getItemCount: 0, +2 = 2, +3 = 5, +3 = 8, +9 = 17, +21 = 38, +52 = 90, and 90 + 3 = 93
    * slots in all.
    */
   private static int getLocalizedSlot(int table, int index) {
      switch(table) {
      case 0:
         return index;
      case 1:
         return 2 + index;
      case 2:
         return 5 + index;
      case 3:
         return 8 + index;
      case 4:
         return 17 + index;
      case 5:
         return 38 + index;
      case 6:
         return 90 + index;
      default:
         System.out.println("getLocalizedSlot error");
         return -1;
      }
   }

   /**
    * Decodes one writeUTF string from data. offset must point at the 2-byte big-endian count that
    * writeUTF writes, and length bounds the stream. A decode failure yields the empty string.
    */
   private static String readUtfString(byte[] data, int offset, int length) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data, offset, length);
      DataInputStream dataStream = new DataInputStream(byteStream);
      String result = "";

      try {
         result = dataStream.readUTF();
      } catch (Exception e) {
         System.out.println("readUTF error or strCat is null");
      }

      return result;
   }

   /**
    * Encodes text with writeUTF: a 2-byte big-endian byte count, then modified UTF-8, in which
    * each CJK character takes 3 bytes. Example: "$125" gives 2 + 4 = 6 bytes.
    */
   private static byte[] toUtfBytes(String text) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         dataStream.writeUTF(text);
      } catch (Exception e) {
         System.out.println("write utf error");
      } finally {
         try {
            dataStream.close();
            byteStream.close();
         } catch (Exception e) {
            ;
         }

      }

      // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
      byte[] bytes = byteStream.toByteArray();
      return bytes;
   }

   /**
    * Returns the menuData offset of menu string id and appends the string on the first request.
    * For table 0 this always returns an offset, so getElementOffset never looks table 0 up in
    * menu.bin's directory.
    */
   private static int getStrOffset(int id, int table) {
      // -1 tells getElementOffset to use the tables inside menu.bin.
      if(table != 0) {
         return -1;
      } else {
         if(strOffsets[id] == -1) {
            String text = getMenuString(id);
            byte[] bytes = toUtfBytes(text);
            int length = bytes.length;
            // The record prefix is the writeUTF byte count stored little-endian, low byte first,
            // unlike the big-endian count inside the writeUTF bytes.
            menuData[nextStrOffset] = (byte)(length & 255);
            menuData[nextStrOffset + 1] = (byte)((length & 0xff00) >> 8);

            for(int pos = nextStrOffset + 2; pos < nextStrOffset + length + 2; ++pos) {
               menuData[pos] = bytes[pos - nextStrOffset - 2];
            }

            strOffsets[id] = nextStrOffset;
            // Example: a 3-char CJK string encodes to 2 + 9 = 11 bytes, so its record takes 13
            // bytes and nextStrOffset moves by 13.
            nextStrOffset += length + 2;
         }

         return strOffsets[id];
      }
   }

   /**
    * Table sizes must match getItemCount and the bases in getLocalizedSlot. Unknown indexes return
    * the text "null", not a null reference.
    */
   private static String getLocalizedString(int table, int index) {
      switch(table) {
      case 0:
         switch(index) {
         case 0:
            return "\u5f00";
         case 1:
            return "\u5173";
         default:
            return "null";
         }
      case 1:
         switch(index) {
         case 0:
            return "\u4f26\u6566";
         case 1:
            return "\u7ebd\u7ea6";
         case 2:
            return "\u8def\u6613\u65af\u5b89\u90a3";
         default:
            return "null";
         }
      case 2:
         switch(index) {
         case 0:
            return "\u82f1\u5f0f8\u7403";
         case 1:
            return "\u7f8e\u5f0f8\u7403";
         case 2:
            return "\u7f8e\u5f0f9\u7403";
         default:
            return "null";
         }
      case 3:
         switch(index) {
         case 0:
            return "\u6258\u5c3c";
         case 1:
            return "\u7406\u6069";
         case 2:
            return "\u827e\u7c73";
         case 3:
            return "\u4e54";
         case 4:
            return "\u83b1\u5b89";
         case 5:
            return "\u51ef\u4e3d";
         case 6:
            return "\u7ea6\u7ff0";
         case 7:
            return "\u6770\u514b";
         case 8:
            return "\u7231\u5fb7\u534e";
         default:
            return "null";
         }
      case 4:
         switch(index) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
            return "\u6280\u5de7\u5c04\u7403";
         default:
            return "null";
         }
      case 5:
         switch(index) {
         case 0:
            return "\u72af\u89c4";
         case 1:
            return "\u4e00\u53f7\u73a9\u5bb6\u83b7\u80dc";
         case 2:
            return "\u4e8c\u53f7\u73a9\u5bb6\u83b7\u80dc";
         case 3:
            return "\u4e00\u53f7\u73a9\u5bb6";
         case 4:
            return "\u4e8c\u53f7\u73a9\u5bb6";
         case 5:
            return "\u5f00\u7403";
         case 6:
            return "\u786e\u4fe1\u4e48\uff1f";
         case 7:
            return "\u5f00\u7403\u72af\u89c4";
         case 8:
            return "\u9009\u62e9\u4e00\u79cd\u989c\u8272";
         case 9:
            return "\u82b1\u8272\u7403";
         case 10:
            return "\u5b9e\u5fc3\u7403";
         case 11:
            return "\u73a9\u5bb6\u4e00\u8bf7\u9009\u62e9\uff1f";
         case 12:
            return "\u73a9\u5bb6\u4e8c\u8bf7\u9009\u62e9\uff1f";
         case 13:
            return "\u51fb\u7403";
         case 14:
            return "\u6446\u7403";
         case 15:
            return "\u5bf9\u65b9\u7ee7\u7eed";
         case 16:
            return "\u73a9\u5bb6\u4e00\u662f\u5426\u63a8\u6746";
         case 17:
            return "\u73a9\u5bb6\u4e8c\u662f\u5426\u63a8\u6746";
         case 18:
            return "\u662f";
         case 19:
            return "\u5426";
         case 20:
            return "\u662f\u5426\u7ee7\u7eed\u63a8\u6746\uff1f";
         case 21:
            return "\u73a9\u5bb6\u4e8c\u4e0d\u63a5\u53d7\u63a8\u6746\uff1f";
         case 22:
            return "\u63d0\u793a";
         case 23:
            return "\u7ea2";
         case 24:
            return "\u9ec4";
         case 25:
            return "\u6e38\u620f\u83dc\u5355";
         case 26:
            return "\u7ee7\u7eed";
         case 27:
            return "\u7edf\u8ba1";
         case 28:
            return "\u91cd\u65b0\u5f00\u59cb";
         case 29:
            return "\u8bf4\u660e";
         case 30:
            return "\u91cd\u653e";
         case 31:
            return "\u9000\u51fa";
         case 32:
            return "\u518d\u8bd5\u4e00\u6b21";
         case 33:
            return "\u9000\u51fa";
         case 34:
            return "\u51fb\u7403\u6746\u6570";
         case 35:
            return "\u6709\u8fdb\u7403\u6746\u6570";
         case 36:
            return "\u6709\u8fdb\u7403\u6746\u6570\u767e\u5206\u6bd4";
         case 37:
            return "\u8fdb\u7403\u6570";
         case 38:
            return "\u8fde\u7eed\u8fdb\u7403\u6570";
         case 39:
            return "\u72af\u89c4\u6b21\u6570";
         case 40:
            return "\u6700\u597d\u6210\u7ee9\uff1a";
         case 41:
            return "\u5931\u8d25";
         case 42:
            return "\u5b8c\u6210";
         case 43:
            return "\u5e72\u5f97\u6f02\u4eae";
         case 44:
            return "\u5f00\u59cb";
         case 45:
            return "\u5b8c\u6210";
         case 46:
            return "\u786e\u5b9a";
         case 47:
            return "\u8f7d\u5165\u4e2d\u2026\u2026";
         case 48:
            return "\u4f60\u8d62\u4e86!";
         case 49:
            return "\u4f60\u8f93\u4e86!";
         case 50:
            return "\u8fd4\u56de";
         case 51:
            return " ";
         default:
            return "null";
         }
      case 6:
         // onCommand overwrites these entries in place with the stake amounts. Each keeps room for
         // '$', 7 digits and the 0 that ends them.
         switch(index) {
         case 0:
         case 1:
         case 2:
            return "$10000000";
         default:
            return "null";
         }
      default:
         return "null";
      }
   }

   /**
    * Menu strings by id 0..86. Ids 52..72 are the 21 challenge texts, read as 52 + challenge. 73
    * and 74 are the refusal texts of screens 7 and 8, 75..86 are the taunts picked by pickTaunt,
    * and 37, 38 and 39 are prefixes joined with numbers. Any other id returns "null".
    */
   private static String getMenuString(int id) {
      switch(id) {
      case 0:
         return "\u5f00\u59cb";
      case 1:
         return "\u9009\u9879";
      case 2:
         return "\u5e2e\u52a9";
      case 3:
         return "\u9000\u51fa";
      case 4:
         return "\u786e\u5b9a";
      case 5:
         return "\u8fd4\u56de";
      case 6:
         return "\u7ee7\u7eed";
      case 7:
         return "\u9009\u62e9";
      case 8:
         return " ";
      case 9:
         return "\u5173\u4e8e";
      case 10:
         return "\u63a7\u5236";
      case 11:
         return "\u82f1\u5f0f\u89c4\u5219";
      case 12:
         return "\u7f8e\u5f0f8\u7403";
      case 13:
         return "\u7f8e\u5f0f9\u7403";
      case 14:
         return "\u58f0\u97f3";
      case 15:
         return "\u786e\u5b9a";
      case 16:
         return "\u662f";
      case 17:
         return "\u5426";
      case 18:
         return "\u5f00\u59cb\u6e38\u620f";
      case 19:
         return "\u4e3b\u83dc\u5355";
      case 20:
         return "\u7784\u51c6\u7ebf";
      case 21:
         return "\u63d0\u793a";
      case 22:
         return "\u6e38\u620f\u6a21\u5f0f";
      case 23:
         return "\u5feb\u901f\u6e38\u620f";
      case 24:
         return "\u5355\u4eba\u6e38\u620f";
      case 25:
         return "\u53cc\u4eba\u6e38\u620f";
      case 26:
         return "\u7ec3\u4e60";
      case 27:
         return "\u5730\u70b9";
      case 28:
         return "\u6bd4\u8d5b";
      case 29:
         return "\u6311\u6218";
      case 30:
         return "\u82f1\u5f0f8\u7403";
      case 31:
         return "\u7f8e\u5f0f8\u7403";
      case 32:
         return "\u7f8e\u5f0f9\u7403";
      case 33:
         return "\u9009\u62e9\u6e38\u620f";
      case 34:
         return "\u5b8c\u6210";
      case 35:
         return "\u4f60\u8fd8\u6ca1\u6709\u8d44\u683c";
      case 36:
         return "\u8d4c\u7403";
      case 37:
         return "\u4f60\u6709";
      case 38:
         return "\u4f60\u5c06\u8d62\u5f97";
      case 39:
         return "\u83b7\u80dc";
      // A run of spaces whose record onCommand overwrites in place on screen 6; its length keeps
      // room for the prefix and number written there.
      case 40:
         return "                                                                   ";
      case 41:
         return "\u4f60\u53ef\u4ee5\u4e0b\u6ce8\uff1a";
      case 42:
         return "\u4f60\u8d62\u4e86";
      case 43:
         return "\u795d\u8d3a\u4f60";
      case 44:
         return "\u5b8c\u6210";
      case 45:
         return "\u57ce\u5e02\u6bd4\u8d5b\u5b8c\u6210";
      case 46:
         return "\u793a\u4f8b-\u4e2d\u56fd\u5730\u533a\u53d1\u884c \u5546\u7f51\u5740: www.publisher.example \u5ba2\u670d\u7535\u8bdd: 000-00000000-000 \u90ae\u7bb1:support @publisher.example";
      case 47:
         return "\u6e38\u620f\u4e2d\u5927\u90e8\u5206\u7684\u64cd \u4f5c\u9700\u8981\u7528\u5de6\u8f6f\u952e\u6765 \u5b9e\u73b0.\u75284/6\u952e\u5411\u5de6 \u6216\u53f3\u65cb\u8f6c\u7403\u6746\u3002\u7528 2/8\u952e\u8c03\u6574\u51fb\u7403\u7684\u89c6 \u89d2\u3002\u5f53\u4f60\u786e\u5b9a\u51fb\u7403 \u89d2\u5ea6\u540e\uff0c\u4f60\u9700\u8981\u8bbe \u5b9a\u7403\u7684\u65cb\u8f6c\u89d2\u5ea6\uff0c \u75282/4/6/8\u952e\u79fb\u52a8 \u65cb\u8f6c\u70b9\u6807\u5fd7(\u4e00\u4e2a \u9ed1\u8272\u70b9)\uff0c\u79fb\u52a8\u5230\u9876 \u90e8\u65f6\u4f1a\u51fb\u51fa\u4e0a\u65cb\u7403\uff0c \u79fb\u52a8\u5230\u5e95\u90e8\u65f6\u4f1a\u51fb \u51fa\u540e\u65cb\u7403\uff0c\u79fb\u52a8\u5230 \u4e24\u8fb9\u65f6\u4f1a\u51fb\u51fa\u4fa7\u65cb \u7403\u3002\u9009\u5b9a\u65cb\u8f6c\u89d2\u5ea6 \u540e\uff0c\u6309\u4e00\u4e0b\u5de6\u8f6f\u952e \u540e\u7403\u6746\u4f1a\u5411\u540e\u62c9\u52a8 \uff0c\u518d\u4e00\u6b21\u4f1a\u505c\u6b62\u7403 \u6746\u7684\u62c9\u52a8\uff0c\u4ee5\u6b64\u63a7 \u5236\u51fb\u7403\u7684\u529b\u5ea6\u3002\u6309 \u4e0b\u661f\u53f7\u952e\u53ef\u4ee5\u6253\u5f00 \u6216\u5173\u95ed\u7784\u51c6\u7ebf\u9009\u9879\u3002 \u6e38\u620f\u4e2d\u53f3\u8f6f\u952e\u8c03\u51fa \u83dc\u5355\u3002";
      case 48:
         return "\u9ec4\u8272\u70b9\u4ee3\u8868\u6280\u5de7\u51fb \u7403,\u84dd\u8272\u70b9\u4ee3\u8868\u5404\u79cd \u7c7b\u578b\u7684\u53f0\u7403\u6bd4\u8d5b\uff0c \u7070\u8272\u70b9\u8868\u793a\u5f53\u524d\u8fd8 \u6ca1\u6709\u8db3\u591f\u91d1\u94b1\u6216\u7ecf \u9a8c\u4e0e\u5176\u6bd4\u8d5b\u3002";
      case 49:
         return "\u5c06\u4f60\u9009\u62e9\u7684\u989c\u8272\u7684 \u7403\u5168\u90e8\u51fb\u5165\u888b\u4e2d\u540e \u518d\u5c06\u9ed1\u8272\u7403\u51fb\u5165\u888b \u4e2d\u3002\u4f60\u6240\u8981\u51fb\u843d\u7684 \u7403\u7684\u989c\u8272\u53d6\u51b3\u4e8e\u4f60 \u7b2c\u4e00\u6b21\u51fb\u5165\u888b\u4e2d\u7684 \u7403\u7684\u989c\u8272\u3002\u5982\u679c\u4f60 \u7b2c\u4e00\u6b21\u51fb\u7403\u65f6\u540c\u65f6 \u51fb\u5165\u4e86\u4e24\u79cd\u989c\u8272\u7684 \u7403\uff0c\u4f60\u53ef\u4ee5\u5728\u5176\u4e2d \u4efb\u9009\u4e00\u79cd\u989c\u8272\u3002\u5982 \u679c\u4f60\u7684\u767d\u8272\u4e3b\u7403\u5728 \u51fb\u7403\u65f6\u5165\u888b\u7684\u8bdd\u4f1a \u88ab\u5224\u72af\u89c4\uff0c\u8fd9\u6837\u4f60 \u7684\u5bf9\u624b\u5c31\u53ef\u4ee5\u5728\u5f00 \u7403\u7ebf\u540e\u7684\u4efb\u4e00\u70b9\u5f00 \u7403\u3002\u5982\u679c\u4f60\u51fb\u4e2d\u81ea\u5df1\u989c \u8272\u7684\u7403\u4e4b\u524d\u5148\u51fb\u4e2d \u4e86\u5bf9\u624b\u7684\u7403\u4f1a\u88ab\u5224 \u4e3a\u51fb\u7403\u72af\u89c4\uff0c\u8fd9\u65f6 \u4f60\u7684\u5bf9\u624b\u5c31\u4f1a\u6709\u4e24 \u6b21\u81ea\u7531\u5c04\u7403\u673a\u4f1a\uff0c \u5e76\u4e14\u7b2c\u4e00\u6b21\u51fb\u7403\u65f6 \u53ef\u4ee5\u5148\u51fb\u4e2d\u4efb\u610f\u989c \u8272\u7684\u7403\u800c\u4e0d\u4f1a\u72af\u89c4\uff0c \u7b2c\u4e8c\u6b21\u51fb\u7403\u65f6\u53ea\u80fd \u5148\u51fb\u4e2d\u81ea\u5df1\u989c\u8272\u7684 \u7403\uff0c\u5f53\u6709\u7403\u5165\u888b\u65f6 \u8fd9\u6837\u7684\u81ea\u7531\u5c04\u7403\u5c31 \u7ed3\u675f\u4e86\uff0c\u8fd9\u65f6\u5bf9\u624b \u9700\u6309\u7167\u6b63\u5e38\u89c4\u5219\u5c04 \u7403\u3002.";
      case 50:
         return "\u5c06\u4f60\u9009\u62e9\u7684\u7403\uff08\u82b1 \u8272\u7403\u6216\u662f\u5b9e\u5fc3\u7403\uff09 \u90fd\u51fb\u5165\u888b\u4e2d\u540e\uff0c\u518d \u51fb\u51658\u53f7\u9ed1\u8272\u7403.\u7b2c \u4e00\u6746(\u975e\u5f00\u7403\u6746)\u6240 \u51fb\u5165\u888b\u7684\u7403\u51b3\u5b9a\u4e86 \u4f60\u6240\u9009\u62e9\u7684\u989c\u8272,\u5982 \u679c\u4f60\u540c\u65f6\u51fb\u5165\u4e86\u4e24 \u79cd\u989c\u8272\u7684\u7403\uff0c\u4f60\u53ef \u4efb\u9009\u4e00\u79cd\u3002\u5f00\u7403\u65f6 \u4f60\u5fc5\u987b\u4f7f\u81f3\u5c114\u9897 \u7403\u89e6\u78b0\u53f0\u8fb9\uff0c\u5426\u5219 \u88ab\u5224\u4e3a\u5f00\u7403\u72af\u89c4\u3002 \u5f00\u7403\u72af\u89c4\u65f6\u5bf9\u624b\u53ef \u4ee5\u9009\u62e9\u7ee7\u7eed\u51fb\u7403\u3001 \u91cd\u65b0\u6446\u7403\uff08\u5728\u5f00\u7403 \u7ebf\u540e\uff09\u540e\u51fb\u7403\uff0c\u6216\u662f\u9009 \u62e9\u4e0d\u51fb\u7403\u800c\u7531\u5f00\u7403 \u72af\u89c4\u8005\u7ee7\u7eed\u51fb\u7403\u3002 \u5982\u679c\u4f60\u5f00\u7403\u65f6\u4e3b\u7403 \u8fdb\u888b\uff0c\u5219\u6362\u5bf9\u624b\u91cd \u65b0\u5f00\u7403\u3002\u4f60\u7684\u5408\u6cd5 \u51fb\u7403\u5fc5\u987b\u662f\u4ee5\u4e0b\u4e24 \u79cd\u60c5\u51b5\u4e4b\u4e00\uff1a\u5c06\u4f60 \u7684\u7403\u51fb\u5165\u888b\u6216\u662f\u5728\u5148 \u51fb\u4e2d\u4f60\u7684\u7403\u540e\u81f4\u4f7f \u4efb\u4e00\u9897\u7403\u89e6\u78b0\u53f0\u8fb9 \u3002\u51fb\u7403\u72af\u89c4\u540e\u5bf9\u624b \u53ef\u4ee5\u5c06\u4e3b\u7403\u7f6e\u4e8e\u4efb \u610f\u4f4d\u7f6e\u540e\u5f00\u7403\u3002\u5982 \u679c\u4f60\u5728\u5c06\u4f60\u7684\u5168\u90e8 \u7403\u51fb\u5165\u888b\u4e2d\u4e4b\u524d\u5c06 \u9ed1\u82728\u53f7\u7403\u51fb\u5165\u888b \u4e2d,\u5219\u4f60\u7684\u5bf9\u624b\u4f1a\u88ab \u5224\u4e3a\u8d62\u5f97\u4e86\u8fd9\u573a\u6bd4 \u8d5b\u3002";
      case 51:
         return "\u4e5d\u7403\u6bd4\u8d5b\u4e2d\u4f60 \u5fc5\u987b\u6309\u6b21\u5e8f\u5c069\u9897\u7403\u5168  \u90e8\u51fb\u5165\u888b\u4e2d\u3002\u5f53\u524d \u7403\u4e3a\u53f0\u9762\u4e0a\u6570\u503c\u6700 \u5c0f\u7684\u7403,\u4f60\u7684\u6bcf\u4e00 \u6746\u5fc5\u987b\u5148\u89e6\u78b0\u5230\u5f53 \u524d\u7403\uff0c\u4e0d\u8fc7\u4f60\u53ef\u4ee5 \u5728\u89e6\u78b0\u5230\u5f53\u524d\u7403\u540e \u518d\u51fb\u843d\u5176\u4ed6\u7403.\u4f60 \u7684\u5f00\u7403\u5fc5\u987b\u5148\u51fb\u4e2d\u4e00 \u53f7\u7403\u5e76\u4e14\u6709\u7403\u5165\u888b \u6216\u662f\u8ba9\u81f3\u5c114\u9897\u7403\u89e6 \u78b0\u53f0\u8fb9\uff0c\u5426\u5219\u88ab\u4f1a \u88ab\u5224\u4e3a\u5f00\u7403\u72af\u89c4\uff0c\u8fd9 \u6837\u4f60\u7684\u5bf9\u624b\u5c31\u53ef\u4ee5 \u5728\u53f0\u9762\u4e0a\u4efb\u610f\u4f4d\u7f6e \u5f00\u7403\u3002\u5728\u4e00\u6b21\u5408\u6cd5 \u5f00\u7403\u540e\uff0c\u4f60\u53ef\u4ee5\u9009 \u62e9\u662f\u5426\u63a8\u6746\uff0c\u5982\u679c \u4f60\u9009\u62e9\u63a8\u6746\u7684\u8bdd\uff0c\u4f60 \u7684\u4e0b\u4e00\u6746\u5728\u6ca1\u6709\u89e6 \u78b0\u5230\u76ee\u6807\u7403\u6216\u662f\u6ca1 \u6709\u5f15\u8d77\u4efb\u610f\u7403\u89e6\u78b0 \u53f0\u8fb9\u65f6\u4e5f\u4e0d\u4f1a\u88ab\u5224 \u72af\u89c4\uff08\u4f46\u5373\u4f7f\u4f60\u6709 \u8fdb\u7403\u7684\u8bdd\u4e5f\u4e0d\u4f1a\u8ba9 \u4f60\u7ee7\u7eed\u51fb\u7403\uff09\uff0c\u8fd9 \u65f6\u4f60\u7684\u5bf9\u624b\u53ef\u4ee5\u9009 \u62e9\u7ee7\u7eed\u51fb\u7403\u6216\u662f\u4e0d \u51fb\u7403\uff0d\u800c\u7531\u4f60\u6765\u7ee7 \u7eed\u51fb\u7403\u3002\u4f60\u7684\u5408\u6cd5 \u51fb\u7403\u5fc5\u987b\u5148\u89e6\u78b0\u5230 \u5f53\u524d\u7403\uff0c\u4f7f\u5176\u5165\u888b \u6216\u662f\u4f7f\u81f3\u5c11\u4e00\u9897\u7403 \u89e6\u78b0\u53f0\u8fb9\uff0c\u5426\u5219\u4f60 \u7684\u5bf9\u624b\u53ef\u4ee5\u5728\u53f0\u9762 \u4e0a\u4efb\u610f\u4f4d\u7f6e\u5f00\u7403\u3002";
      case 52:
         return "\u57284\u6746\u5185\u5c062\u4e2a\u7ea2\u8272\u7403\u51fb\u5165\u888b\u4e2d";
      case 53:
         return "\u5c06\u9ed1\u8272\u7403\u57283\u6746\u5185\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u78b0\u5230\u5176\u4ed6\u7403";
      case 54:
         return "\u57284\u6746\u5185\u5c062\u4e2a\u7ea2\u8272\u7403\u51fb\u5165\u888b\u4e2d";
      case 55:
         return "\u5c06\u9ed1\u8272\u7403\u57283\u6746\u5185\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u78b0\u5230\u5176\u4ed6\u7403";
      case 56:
         return "\u5c062\u4e2a\u7ea2\u8272\u7403\u57285\u6746\u5185\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 57:
         return "\u57283\u6746\u5185\u5c06\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 58:
         return "\u572810\u6746\u5185\u4f9d\u6b21\u5c066\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 59:
         return "\u572812\u6746\u5185\u51fb\u51656\u4e2a\u7403\u5165\u888b\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 60:
         return "\u572812\u6746\u5185\u4f9d\u6b21\u5c064\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 61:
         return "\u57283\u6746\u5185\u5c06\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 62:
         return "\u57286\u6746\u5185\u5c064\u4e2a\u7ea2\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 63:
         return "\u572812\u6746\u5185\u4f9d\u6b21\u5c065\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 64:
         return "\u57285\u6746\u5185\u5c06\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 65:
         return "\u57286\u6746\u5185\u4f9d\u6b21\u5c063\u4e2a\u9ec4\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 66:
         return "\u57284\u6746\u5185\u4f9d\u6b21\u5c06\u9ec4\u8272\u7403\u548c\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 67:
         return "\u57285\u6746\u5185\u5c064\u4e2a\u7ea2\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 68:
         return "\u572810\u6746\u5185\u4f9d\u6b21\u5c064\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 69:
         return "\u57288\u6746\u5185\u4f9d\u6b21\u5c064\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 70:
         return "\u572810\u6746\u5185\u4f9d\u6b21\u5c064\u4e2a\u7ea2\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 71:
         return "\u572815\u6746\u5185\u5c066\u4e2a\u9ec4\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 72:
         return "\u572812\u6746\u5185\u5c064\u4e2a\u9ec4\u8272\u7403\u548c1\u4e2a\u9ed1\u8272\u7403\u51fb\u5165\u888b\u4e2d\uff0c\u8981\u6c42\u4e0d\u5141\u8bb8\u6709\u72af\u89c4";
      case 73:
         return "\u4f60\u8fd8\u6ca1\u6709\u8db3\u591f\u7684\u7ecf\u9a8c\u6216\u91d1\u94b1\u6765\u548c\u6211\u6bd4\u8d5b";
      case 74:
         return "\u4f60\u8fd8\u6ca1\u6709\u8db3\u591f\u7684\u94b1\u6765\u548c\u6211\u8d4c\u8fd9\u573a\u7403\uff0c\u4f60\u53ef\u4ee5\u53bb\u5b8c\u6210\u4e00\u4e9b\u6280\u5de7\u5c04\u7403\u6323\u70b9\u94b1\u518d\u6765\u627e\u6211";
      case 75:
         return "\u6211\u8d4c\u4f60\u7edd\u5bf9\u505a\u4e0d\u5230!";
      case 76:
         return "\u6765\u5427\uff0c\u522b\u5a46\u5a46\u5988\u5988\u7684\u4e86";
      case 77:
         return "\u4f60\u505a\u597d\u51c6\u5907\u4e86\u4e48\uff1f";
      case 78:
         return "\u4f60\u8ba4\u4e3a\u4f60\u53ef\u4ee5\u6253\u8d25\u6211\uff1f";
      case 79:
         return "\u4f60\u4e0d\u503c\u5f97\u6211\u548c\u4f60\u6253\u8d4c";
      case 80:
         return "\u4f60\u770b\u4e0a\u53bb\u5f88\u611a\u8822";
      case 81:
         return "\u6211\u5012\u8981\u770b\u770b\u4f60\u7684\u6c34\u5e73";
      case 82:
         return "\u4f60\u8fd9\u6b21\u4e0d\u4f1a\u90a3\u4e48\u8d70\u8fd0\u4e86";
      case 83:
         return "\u4f60\u5e7b\u60f3\u53ef\u4ee5\u6253\u8d25\u6211\uff1f";
      case 84:
         return "\u4f60\u8be5\u627e\u4e2a\u7b80\u5355\u70b9\u7684\u5bf9\u624b";
      case 85:
         return "\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60\uff0c\u5c0f\u6837";
      case 86:
         return "\u8f93\u4e86\u53ef\u4e0d\u80fd\u54ed\u54e6\u2026\u2026";
      default:
         return "null";
      }
   }

   /**
    * Fonts come first because later measuring reads them, then the buffers, the saved record,
    * menu.bin and the string tables, which append after the loaded bytes. Loading failures are
    * ignored.
    */
   public PoolGame(GameCanvas canvas) {
      gameCanvas = canvas;
      initFonts();
      charBuffer = new char[300];
      lineLengths = new int[150];
      textBuffer = new byte[32];
      Runtime.getRuntime().gc();
      // When no store exists yet, openRecordStore(name, false) throws, so the field defaults (1000
      // coins, levels 0..3 open) stay in force.
      loadRecords();

      try {
         menuData = GameCanvas.loadBytes("/menu.bin", 9328);
         separatorImage = Image.createImage("/rip_horiz.png");
      } catch (Exception e) {
         ;
      }

      // Must follow the load of menuData, since appended strings are written into it from offset
      // 9328 on.
      initOffsetTables();
   }

   /**
    * Performs one setup step per stage number. Each stage runs inside the try, so a failed load
    * leaves that field null, and stage 7 and above do nothing in the switch. computeLayout,
    * reached from enterScreen, writes rowY, so stage 5 must run before stage 8.
    */
   public static void loadStageAssets(int stage, int screen) {
      try {
         switch(stage) {
         case 0:
            Runtime.getRuntime().gc();
            menuBackground = Image.createImage("/mbg.png");
            scrollArrowImage = Image.createImage("/mys.png");
            break;
         case 1:
            popupsImage = Image.createImage("/popups.png");
            popupsData = GameCanvas.loadBytes("/popups.bin", 36);
            break;
         case 2:
            rowSeparatorImages = new Image[2];
            rowSeparatorImages[0] = Image.createImage("/riphi.png");
            rowSeparatorImages[1] = Image.createImage("/riplo.png");
            break;
         case 3:
            progressImage = Image.createImage("/mprog.png");
            progressData = GameCanvas.loadBytes("/mprog.bin", 20);
            progressSelImage = Image.createImage("/mprogsel.png");
            break;
         case 4:
            cityImages = new Image[3];
            cityImages[2] = Image.createImage("/la.png");
            cityImages[0] = Image.createImage("/lon.png");
            cityImages[1] = Image.createImage("/ny.png");
            break;
         case 5:
            rowY = new short[150];
            digitBuffer = new byte[16];
            break;
         case 6:
            // Stage 6 opens the levels of every cup cleared so far and then saves.
            unlockEligibleCups();
            saveRecords();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         ;
      }

      // Stage 8 enters the requested screen with screen 0 recorded as the previous one.
      if(stage == 8) {
         enterScreen(screen, 0);
         Runtime.getRuntime().gc();
      }

   }

   /**
    * Drops the menu images and buffers loaded by loadStageAssets so the collector can reclaim
    * them; they must be loaded again before the menu paints. menuData, fonts and progress state
    * stay.
    */
   public static void unloadAssets() {
      try {
         menuBackground = null;
         scrollArrowImage = null;
         if(rowSeparatorImages != null) {
            rowSeparatorImages[0] = null;
            rowSeparatorImages[1] = null;
         }

         rowSeparatorImages = null;
         progressImage = null;
         progressData = null;
         progressSelImage = null;
         if(cityImages != null) {
            cityImages[0] = null;
            cityImages[1] = null;
            cityImages[2] = null;
         }

         cityImages = null;
         popupsImage = null;
         popupsData = null;
         rowY = null;
         digitBuffer = null;
      } catch (Exception e) {
         ;
      }

      Runtime.getRuntime().gc();
   }

   /**
    * Font.getFont(face, style, size) with face 64, proportional: font 0 is small plain, 1 medium
    * bold and 2 large bold. Font 0 serves the soft keys, 1 dialog bodies and 2 dialog titles.
    */
   private static void initFonts() {
      fontHeights = new int[3];
      fonts = new Font[3];
      fonts[0] = Font.getFont(64, 0, 8);
      fonts[1] = Font.getFont(64, 1, 0);
      fonts[2] = Font.getFont(64, 1, 16);

      for(int index = 0; index < 3; ++index) {
         fontHeights[index] = fonts[index].getHeight();
      }

   }

   private static void setFontIndex(Graphics g, int fontIndex) {
      g.setFont(fonts[fontIndex]);
   }

   /**
    * Decodes the writeUTF bytes at offset and draws them through charBuffer. A zero length draws
    * nothing.
    */
   private static void drawText(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor) {
      String text = readUtfString(data, offset, length);

      for(int pos = 0; pos < text.length(); ++pos) {
         charBuffer[pos] = text.charAt(pos);
      }

      if(length > 0) {
         g.drawChars(charBuffer, 0, text.length(), x, y, anchor);
      }

   }

   /**
    * Width, in the given font, of the string whose writeUTF bytes start at offset.
    */
   private static int stringWidth(int fontIndex, int offset, int length) {
      String text = readUtfString(menuData, offset, length);
      int textLength = text.length();
      Font font = fonts[fontIndex];

      for(int pos = 0; pos < textLength; ++pos) {
         charBuffer[pos] = text.charAt(pos);
      }

      return font.stringWidth(text);
   }

   // Splits a stored string into lines fitting the width; line lengths go to lineLengths[2..],
   // bit 0x10000 marks a line ending in '\n'.
   private static void wrapText(int fontIndex, int offset, int width) {
      Font font = fonts[fontIndex];
      // Keeps a 2-pixel margin inside the width.
      width -= 2;
      // The record prefix is as in getStrOffset; the writeUTF bytes start 2 bytes later.
      int length = menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8;
      String text;
      messageText = text = readUtfString(menuData, offset + 2, length);
      int textLength = text.length();
      int lineStart = 0;
      int breakAt = -1;
      int line = 2;
      boolean lineFull = false;

      for(int pos = 0; pos < textLength; ++pos) {
         char ch = text.charAt(pos);
         // Break candidates are spaces, newlines and the last char. The width is measured over the
         // chars already copied, lineStart to pos - 1, because ch is copied only further down.
         if(pos == textLength - 1 || ch == ' ' || ch == '\n') {
            int lineWidth = font.charsWidth(charBuffer, 0, pos - lineStart);
            if(pos == textLength - 1) {
               if(lineWidth >= width) {
                  lineFull = true;
               }
            } else if(lineWidth < width) {
               // Remembers the latest space or newline at which the line still fits; the line will
               // end there and keep that char.
               breakAt = pos;
            } else {
               lineFull = true;
            }
         }

         if(ch == '\n') {
            lineFull = true;
         }

         charBuffer[pos - lineStart] = ch;
         if(lineFull) {
            // With no candidate, as in a long run without spaces, pos steps back until the chars
            // up to pos fit, so the run is broken mid-word.
            if(breakAt == -1) {
               while(font.charsWidth(charBuffer, 0, pos - lineStart + 1) >= width) {
                  --pos;
               }

               breakAt = pos;
            }

            // The line length counts the break char, and setting pos to breakAt makes the loop
            // resume just after it. Example with 10-pixel chars and width 32 (30 after the
            // margin): in "ab cd" the space sets breakAt to 2; the last char then measures "ab c"
            // at 40 pixels, so line "ab " of length 3 ends and "cd" becomes the tail line.
            lineLengths[line] = breakAt - lineStart + 1;
            if(ch == '\n') {
               lineLengths[line] |= 65536;
            }

            lineStart = breakAt + 1;
            pos = breakAt;
            ++line;
            breakAt = -1;
            lineFull = false;
         }
      }

      // Chars after the last break form the final line.
      if(textLength - lineStart > 0) {
         lineLengths[line] = textLength - lineStart;
         ++line;
      }

      // Lines are stored from index 2, so lineCount is line - 2.
      lineCount = line - 2;
   }

   /**
    * Little-endian 32-bit read, used for the directory, tables and colors in menuData.
    */
   private static int readInt32At(int offset) {
      return menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8 | (menuData[offset + 2] & 255) << 16 | (menuData[offset + 3] & 255) << 24;
   }

   /**
    * The directory at offset 0 is an int count followed by 8-byte (key, table offset) pairs,
    * scanned in order; an unknown key gives -1.
    */
   private static int findTableStart(int key) {
      int count = readInt32At(0);
      int index = 0;
      int offset = 4;

      while(index < count) {
         if(readInt32At(offset) == key) {
            return readInt32At(offset + 4);
         }

         ++index;
         offset += 8;
      }

      return -1;
   }

   /**
    * Offset of element id in a table: a runtime string for table 0, otherwise from a table laid
    * out as an int count followed by one int offset per element. Example: id 3 reads the int at
    * tableStart + 16. Ids at or past the count give -1.
    */
   private static int getElementOffset(int id, int table) {
      int offset = getStrOffset(id, table);
      if(offset != -1) {
         return offset;
      } else {
         int tableStart = findTableStart(table);
         return id < readInt32At(tableStart + 0) ? readInt32At(tableStart + (id << 2) + 4) : -1;
      }
   }

   /**
    * Same lazy append as getStrOffset, keyed by getLocalizedSlot's flat slot. A record, once
    * cached, is reused, so an in-place rewrite such as the table 6 stakes stays in effect for
    * later draws.
    */
   private static int getLocalizedOffset(int table, int index) {
      int cycleIndex = getLocalizedSlot(table, index);
      if(localizedOffsets[cycleIndex] == -1) {
         String text = getLocalizedString(table, index);
         byte[] bytes = toUtfBytes(text);
         int length = bytes.length;
         menuData[nextStrOffset] = (byte)(length & 255);
         menuData[nextStrOffset + 1] = (byte)((length & 0xff00) >> 8);

         for(int pos = nextStrOffset + 2; pos < nextStrOffset + length + 2; ++pos) {
            menuData[pos] = bytes[pos - nextStrOffset - 2];
         }

         localizedOffsets[cycleIndex] = nextStrOffset;
         nextStrOffset += length + 2;
      }

      return localizedOffsets[cycleIndex];
   }

   /**
    * Entries per localized table; option rows cycle their choice through 0..count - 1. The values
    * must match getLocalizedString and the bases in getLocalizedSlot.
    */
   private static int getItemCount(int table) {
      switch(table) {
      case 0:
         return 2;
      case 1:
         return 3;
      case 2:
         return 3;
      case 3:
         return 9;
      case 4:
         return 21;
      case 5:
         return 52;
      case 6:
         return 3;
      default:
         return -1;
      }
   }

   // Returns the section layout offset of the last text slot, with the slot index in the upper 16 bits, or -1.
   private static int findTextSlot(int screenOffset) {
      int result = -1;
      int slot = 0;

      for(int section = 0; section < 4; ++section) {
         int slots = menuData[screenOffset + 6 + section] & 255;

         for(int index = 0; index < slots; ++index) {
            // Byte 1 of a slot record is its type, and type 1 is a wrapped-text block. slotsStart
            // must already point at this screen's slots, which enterScreen sets before
            // computeLayout calls here.
            if((menuData[slotsStart + (slot << 2) + 1] & 255) == 1) {
               // Section records are 18 bytes each and follow the 8-byte layout header. Example:
               // slot 2 in section 1 returns (layout + 8 + 18) | 2 << 16. A later text slot
               // replaces an earlier one.
               result = getElementOffset(menuData[screenOffset + 2] & 255, 4) + 8 + section * 18 | slot << 16;
            }

            ++slot;
         }
      }

      return result;
   }

   /**
    * Switches to screen and records previous as its back link. A screen record holds slotCount at
    * +0, rowCount at +1, layout id at +2, rowSection at +3, the back link at +4, a saved selection
    * at +5, the slot counts of sections 0..3 at +6..+9, the two soft-key action records at +10 and
    * +14, and slot records from +18.
    */
   private static void enterScreen(int screen, int previous) {
      int previousOffset = getElementOffset(previous, 2);
      // The outgoing selection is stored before selectedRow is reset.
      menuData[previousOffset + 5] = (byte)selectedRow;
      int targetOffset = getElementOffset(screen, 2);
      if(!skipBackLink) {
         menuData[targetOffset + 4] = (byte)previous;
      }

      screenId = screen;
      selectedRow = 0;
      firstVisibleLine = 0;
      firstVisibleRow = 0;
      firstVisibleSlot = 0;
      scrollOffset = 0;
      scrollMax = 0;
      showScrollbar = 0;
      lineCount = 0;
      int screenOffset = getElementOffset(screen, 2);
      slotCount = menuData[screenOffset + 0] & 255;
      slotsStart = screenOffset + 18;
      rowCount = menuData[screenOffset + 1] & 255;
      // Slot and row records are 4 bytes each.
      rowsStart = screenOffset + 18 + slotCount * 4;
      rowSection = menuData[screenOffset + 3] & 255;
      // A layout record starts with its section count as an int. A flag byte sits at +4, the step
      // for firstVisibleSlot at +5 and the scrolled section at +6. The 18-byte section records
      // begin at +8.
      int firstSection = getElementOffset(menuData[screenOffset + 2] & 255, 4) + 8;
      cursorWraps = true;
      highlightVisible = true;
      if((menuData[firstSection - 4] & 1) != 0) {
         cursorWraps = false;
      }

      if((menuData[firstSection - 4] & 2) != 0) {
         highlightVisible = false;
      }

      // Rows are drawn inside section rowSection, so that section's record supplies their font and
      // clip height.
      rowSectionOffset = firstSection + rowSection * 18;
      repaintTicks = 4;

      // Option choices start at 0; onCommand's entry phase may set some of them, and wrapText
      // overwrites the entries from index 2 on.
      for(int index = 0; index < 150; ++index) {
         lineLengths[index] = 0;
      }

      // Phase 2 runs before computeLayout, so any text it wraps and any values it sets are in
      // place when the layout is measured.
      onCommand(screen, 2);
      computeLayout();
      skipBackLink = false;
   }

   /**
    * Measures the screen just entered: wraps its text slot, if there is one, and fills rowY with
    * each row's top. Either step may turn on the scroll arrow.
    */
   private static void computeLayout() {
      int screenOffset = getElementOffset(screenId, 2);
      int slot = findTextSlot(screenOffset);
      if(slot >= 0) {
         int slotIndex = slot >> 16;
         int section = slot & 0xffff;
         wrapText(menuData[section + 13], getElementOffset(menuData[slotsStart + (slotIndex << 2) + 0] & 255, 0), menuData[section + 16] & 255);
         // Example: a 120-pixel block with a 14-pixel font shows 120 / 15 = 8 lines, so 9 or more
         // lines turn the arrow on.
         int visibleLines = (menuData[section + 17] & 255) / (fontHeights[menuData[section + 13]] + 1);
         if(lineCount > visibleLines) {
            showScrollbar = 1;
         }
      }

      int y = 0;
      byte font = menuData[rowSectionOffset + 13];
      int index = 0;

      for(int row = 0; row < rowCount; ++row) {
         measureText(font, getElementOffset(menuData[rowsStart + (row << 2) + 0] & 255, 0));
         rowY[index] = (short)y;
         ++index;
         // Type 4 rows draw their value on a second line, so they get an extra font height.
         if((menuData[rowsStart + (row << 2) + 1] & 255) == 4) {
            y += fontHeights[font];
         }

         y += fontHeights[font] + 1;
         // 13 pixels for the separator image that paintScreen draws under each row. Example with a
         // 14-pixel font: a plain row takes 28 pixels and a type 4 row 42.
         y += 13;
      }

      // Rows whose total height exceeds the row section's clip height plus 1 need scrolling.
      if(y > (menuData[rowSectionOffset + 17] & 255) + 1) {
         showScrollbar = 1;
      }

      // The extra entry lets handleKeys read the bottom edge of the last row.
      rowY[rowCount] = (short)y;
   }

   private static void drawTextById(Graphics g, int id, int x, int y, int anchor) {
      drawTextAtOffset(g, getElementOffset(id, 0), x, y, anchor);
   }

   /**
    * Reads the record's little-endian length and draws the writeUTF bytes that follow it.
    */
   private static void drawTextAtOffset(Graphics g, int offset, int x, int y, int anchor) {
      int length = menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8;
      drawText(g, menuData, offset + 2, length, x, y, anchor);
   }

   private static int measureText(int fontIndex, int offset) {
      return stringWidth(fontIndex, offset + 2, menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8);
   }

   /**
    * Draws a filled triangle as columns of height, height - 2 and so on, each moved by step and 1
    * pixel down. Example: height 7 gives four columns, 7, 5, 3 and 1 high; step -1 points the tip
    * left and step 1 right.
    */
   private static void drawWedge(Graphics g, int x, int y, int height, int step) {
      for(; height > 0; height -= 2) {
         g.fillRect(x, y, 1, height);
         x += step;
         ++y;
      }

   }

   /**
    * Draws the current screen: the background; then each layout section clipped to its rectangle,
    * with its slots and, for rowSection, its rows; then the scroll arrow and the soft-key labels.
    */
   private static void paintScreen(Graphics g) {
      // Row 0 of screen 16 is hidden and is never selected.
      if(screenId == 16 && selectedRow == 0) {
         selectedRow = 1;
      }

      // Nothing is drawn while repaintTicks is 0, so the previous frame stays on screen.
      if(repaintTicks > 0) {
         --repaintTicks;
         boolean atTop = false;
         boolean atBottom = false;
         int screenOffset = getElementOffset(screenId, 2);
         g.setClip(0, 0, 176, 220);
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         g.drawImage(menuBackground, 0, 0, 20);
         // Section records (18 bytes) hold the background color int at +0 (negative for none), the
         // text color at +4, the highlight color at +8, the anchor at +12, the font at +13 and the
         // clip x, y, width and height at +14..+17.
         int section = getElementOffset(menuData[screenOffset + 2] & 255, 4);
         int sectionCount = readInt32At(section);
         section += 8;
         // Only this section scrolls: its x shifts by scrollOffset, and its first firstVisibleSlot
         // slots are skipped.
         byte scrolledSection = menuData[section - 2];
         int slot = slotsStart;

         for(int sectionIndex = 0; sectionIndex < sectionCount; ++sectionIndex) {
            int anchor = menuData[section + 12] & 255;
            int font = menuData[section + 13] & 255;
            int clipX = menuData[section + 14] & 255;
            int clipY = menuData[section + 15] & 255;
            int clipWidth = menuData[section + 16] & 255;
            int clipHeight = menuData[section + 17] & 255;
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            int background = readInt32At(section + 0);
            if(background >= 0) {
               g.setColor(background);
               g.fillRect(clipX, clipY, clipWidth, clipHeight);
            }

            g.setColor(readInt32At(section + 4));
            setFontIndex(g, font);
            int x = clipX;
            // Anchor 17 is TOP|HCENTER, so x moves to the clip's center; 24 is TOP|RIGHT, so x
            // moves to its right edge; any other anchor draws from 1 pixel inside the left edge.
            if(anchor == 17) {
               x += clipWidth >> 1;
            } else if(anchor == 24) {
               x += clipWidth;
            } else {
               ++x;
            }

            int y = clipY + 1;
            int slots = menuData[screenOffset + 6 + sectionIndex] & 255;
            if(sectionIndex == scrolledSection) {
               x -= scrollOffset;
            }

            for(int slotIndex = 0; slotIndex < slots; ++slotIndex) {
               // Screen 16 never shows the arrow; elsewhere, a slot starting below the clip turns
               // it on.
               if(screenId == 16) {
                  showScrollbar = 0;
               } else if(y > clipY + clipHeight) {
                  showScrollbar = 1;
               }

               // A slot is drawn only when it is not scrolled past and its first line fits above
               // the clip bottom; slot still advances past the records it skips.
               if((sectionIndex != scrolledSection || slotIndex >= firstVisibleSlot) && y + fontHeights[font] <= clipY + clipHeight) {
                  int type = menuData[slot + 1] & 255;
                  int param = menuData[slot + 2] & 255;
                  int textOffset = getElementOffset(menuData[slot + 0] & 255, 0);
                  // drawRowItem runs first, and a return of 1 means it replaced the slot's default
                  // drawing.
                  int handled = drawRowItem(g, menuData[slot + 3] & 255, x, y);
                  if(type == 1) {
                     if(handled == 0) {
                        // The first visible line starts at the sum of the lengths of the lines
                        // above it, with the newline flag bit masked off.
                        int start = 0;

                        for(int line = 0; line < firstVisibleLine; ++line) {
                           start += lineLengths[2 + line] & 0xffff;
                        }

                        int visible = clipHeight / (fontHeights[font] + 1);
                        if(firstVisibleLine == 0) {
                           atTop = true;
                        }

                        if(lineCount - firstVisibleLine <= visible) {
                           atBottom = true;
                        }

                        // Draws no more lines than fit the clip; a line that ends in a newline is
                        // drawn without that char.
                        for(int line = firstVisibleLine; line < lineCount && visible != 0; --visible) {
                           int length;
                           if(((length = lineLengths[2 + line]) & 65536) != 0) {
                              length = (length & 0xffff) - 1;
                           }

                           g.drawString(messageText.substring(start, start + length), x, y, anchor);
                           start += length;
                           y += fontHeights[font] + 1;
                           ++line;
                        }
                     }
                  } else if(type == 2) {
                     // Image slots draw cityImages[param] and leave y unchanged.
                     if(handled == 0) {
                        g.drawImage(cityImages[param], x, y, anchor);
                     }
                  } else {
                     // Plain slots draw one line of text; screen 15 leaves it blank but keeps the
                     // spacing.
                     if(handled == 0) {
                        g.setColor(readInt32At(section + 4));
                        if(screenId != 15) {
                           drawTextAtOffset(g, textOffset, x, y + 1, anchor);
                        }
                     }

                     y += fontHeights[font] + 1;
                  }

                  // Restores the section clip, which drawRowItem may have narrowed.
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }

               slot += 4;
            }

            // Rows continue from the y reached by the section's slots, starting at
            // firstVisibleRow.
            if(sectionIndex == rowSection) {
               int rowOffset = rowsStart + (firstVisibleRow << 2);

               for(int row = firstVisibleRow; row < rowCount; ++row) {
                  if(row == 0) {
                     atTop = true;
                  }

                  if(row == rowCount - 1) {
                     atBottom = true;
                  }

                  int type = menuData[rowOffset + 1] & 255;
                  int textId = menuData[rowOffset + 0] & 255;
                  int table = menuData[rowOffset + 2] & 255;
                  int colorOffset;
                  // The selected row uses the highlight color at +8, the others the text color at
                  // +4.
                  if(row == selectedRow && highlightVisible) {
                     colorOffset = 8;
                  } else {
                     colorOffset = 4;
                  }

                  int handled = drawRowItem(g, menuData[rowOffset + 3] & 255, x, y);
                  // Types 9 and 10 draw no label, and neither does row 0 of screen 16.
                  if(handled == 0 && type != 9 && type != 10 && (screenId != 16 || row != 0)) {
                     g.setColor(readInt32At(section + colorOffset));
                     drawTextById(g, textId, x + 1, y + 1, anchor);
                  }

                  // Option rows show their current choice, lineLengths[row], from the localized
                  // table named in row byte 2, between two arrow wedges. Type 4 puts the value on
                  // the next line, type 9 on the label's line.
                  if(type == 4 || type == 9) {
                     // Row 0 of screen 16 takes no height: y is pulled back by the pitch added
                     // below, and its separator is skipped.
                     if(screenId == 16 && row == 0) {
                        y -= fontHeights[font] + 1;
                     } else {
                        if(type == 4) {
                           y += fontHeights[font];
                        }

                        g.setColor(readInt32At(section + colorOffset));
                        int valueOffset = getLocalizedOffset(table, lineLengths[row]);
                        // Adding 8 to the width leaves 4 pixels on each side for the wedges. With
                        // a left anchor the value is centered 4 pixels plus half its width to the
                        // right of x.
                        int valueWidth = measureText(font, valueOffset) + 8;
                        int valueX;
                        if(anchor == 17) {
                           valueX = x;
                        } else {
                           valueX = x + 4 + valueWidth / 2;
                        }

                        drawTextAtOffset(g, valueOffset, valueX, y + 1, 17);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.setGrayScale(255);
                        // The left wedge points left and the right wedge points right, both in
                        // white and vertically centered on the font.
                        drawWedge(g, valueX - valueWidth / 2 - 1, y + (fontHeights[font] - 7) / 2 + 1, 7, -1);
                        drawWedge(g, valueX + valueWidth / 2, y + (fontHeights[font] - 7) / 2 + 1, 7, 1);
                     }
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  y += fontHeights[font] + 1;
                  if(screenId != 16 || row != 0) {
                     if(row == selectedRow && highlightVisible) {
                        // rowSeparatorImages[0] goes under the selected row, rowSeparatorImages[1]
                        // under the others.
                        // The 13 pixels match computeLayout.
                        g.drawImage(rowSeparatorImages[0], 88, y, 17);
                     } else {
                        g.drawImage(rowSeparatorImages[1], 88, y, 17);
                     }

                     y += 13;
                  }

                  // The row crossed the clip bottom, so the remaining rows are not drawn and
                  // atBottom is cleared.
                  if(y > clipY + clipHeight) {
                     atBottom = false;
                     break;
                  }

                  rowOffset += 4;
               }
            }

            section += 18;
         }

         g.setClip(0, 0, 176, 220);
         // At the top only the image's lower 5 pixels (rows 215..219) show, at the bottom only its
         // upper 6 (209..214); otherwise the whole image shows.
         if(showScrollbar != 0) {
            if(atTop) {
               g.setClip(0, 215, 176, 5);
            } else if(atBottom) {
               g.setClip(0, 209, 176, 6);
            }

            g.drawImage(scrollArrowImage, 88, 209, 17);
            g.setClip(0, 0, 176, 220);
         }

         g.setColor(255, 255, 255);
         setFontIndex(g, 0);

         // A soft-key label is the first byte of the action record at +10 (left) or +14 (right),
         // and a negative label hides the key. On screen 16 the left label shows only while row 3
         // is selected, matching handleKeys. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
         for(int key = 0; key < 2; ++key) {
            byte label = menuData[screenOffset + 10 + (key << 2)];
            if(label >= 0) {
               if(key == 0) {
                  if(screenId == 16) {
                     if(selectedRow == 3) {
                        drawTextById(g, label, 1, 219, 36);
                     }
                  } else {
                     drawTextById(g, label, 1, 219, 36);
                  }
               } else {
                  drawTextById(g, label, 175, 219, 40);
               }
            }
         }
      }

   }

   /**
    * Runs an action record: byte 1 is the type (negative for none), byte 2 the target screen and
    * byte 3 the event.
    */
   private static void handleAction(int screen, int actionOffset) {
      byte type;
      if((type = menuData[actionOffset + 1]) >= 0) {
         // Type 8 switches to the selected row's record, so the row decides the action.
         if(type == 8) {
            actionOffset = rowsStart + (selectedRow << 2);
            type = menuData[actionOffset + 1];
         }

         int event = menuData[actionOffset + 3] & 255;
         if(type == 3) {
            nextScreen = menuData[actionOffset + 2];
            // Order matters here. onEvent may set nextScreen to 10. onCommand phase 3 may then
            // reroute it (to 7, 8 or 5 from screen 3). Only after both does enterScreen read it.
            onEvent(event, 0);
            onCommand(screen, 3);
            enterScreen(nextScreen, screen);
            return;
         }

         // Every type other than 3 only fires the event and redraws.
         onEvent(event, 0);
         repaintTicks = 1;
      }
   }

   /**
    * Handles one frame's key bits, in order: the screen 0 sequences, screen 3's level grid, the
    * soft keys (bits 16 or 64 run the action at +10, bit 32 the one at +14), horizontal scrolling,
    * and then either paging or row movement and option cycling.
    */
   private static void handleKeys(int keys) {
      // On screen 0, each row of GameCanvas.keySequences is a key sequence ended by -1.
      // GameCanvas.sequenceProgress[code] counts how far that sequence has matched, and any other
      // key starts it over. Completing sequence 0 also sets every level of every type to 1.
      if(screenId == 0 && keys != 0) {
         for(int code = 0; code < 3; ++code) {
            if(keys == GameCanvas.keySequences[code][GameCanvas.sequenceProgress[code]]) {
               ++GameCanvas.sequenceProgress[code];
               if(GameCanvas.keySequences[code][GameCanvas.sequenceProgress[code]] == -1) {
                  GameCanvas.sequenceProgress[code] = 0;
                  GameCanvas.unlocked[code] = true;
                  if(code == 0) {
                     for(int type = 0; type < 3; ++type) {
                        for(int level = 0; level < 10; ++level) {
                           levelStates[type][level] = 1;
                        }
                     }
                  }
               }
            } else {
               GameCanvas.sequenceProgress[code] = 0;
            }
         }
      }

      onCommand(screenId, 5);
      int screenOffset = getElementOffset(screenId, 2);
      // On screen 3, when any of bits 1..8 is set, the grid takes the keys and the call ends, so
      // soft-key bits pressed at the same time are dropped.
      if(handleLevelKeys(screenId, keys)) {
         return;
      }

      if((keys & 80) != 0) {
         if(screenId == 16) {
            if(selectedRow == 3) {
               handleAction(screenId, screenOffset + 10);
            }
         } else {
            handleAction(screenId, screenOffset + 10);
         }
      }

      if((keys & 32) != 0) {
         handleAction(screenId, screenOffset + 14);
      }

      int offset = getElementOffset(screenId, 2);
      // Moves in steps of 88 pixels, half the screen width, clamped to 0..scrollMax.
      if(scrollMax > 0) {
         if((keys & 1) != 0) {
            scrollOffset -= 88;
            if(scrollOffset < 0) {
               scrollOffset = 0;
            }

            repaintTicks = 1;
         }

         if((keys & 2) != 0) {
            scrollOffset += 88;
            if(scrollOffset > scrollMax) {
               scrollOffset = scrollMax;
            }

            repaintTicks = 1;
         }
      }

      // Without rows, the screen pages a wrapped text block or, when it has none, the slots of the
      // scrolled section.
      if(rowCount == 0) {
         int slot;
         if((slot = findTextSlot(offset)) < 0) {
            int maxScroll = 0;
            int section = getElementOffset(menuData[offset + 2] & 255, 4);
            int sectionCount = readInt32At(section);
            section += 8;
            byte step = menuData[section - 3];
            byte scrolledSection = menuData[section - 2];

            for(int sectionIndex = 0; sectionIndex < sectionCount; ++sectionIndex) {
               int font = menuData[section + 13] & 255;
               int height = menuData[section + 17] & 255;
               int slots = menuData[offset + 6 + sectionIndex] & 255;
               // maxScroll is the number of slots in the scrolled section beyond those that fit.
               // Example: 12 slots, a 100-pixel height and a 14-pixel font fit 100 / 15 = 6 slots,
               // so maxScroll is 6.
               if(sectionIndex == scrolledSection && (maxScroll = slots - height / (fontHeights[font] + 1)) < 0) {
                  maxScroll = 0;
               }

               section += 18;
            }

            // step is the layout's +5 byte, so one key press can move several slots.
            if((keys & 4) != 0) {
               firstVisibleSlot -= step;
               repaintTicks = 1;
            }

            if((keys & 8) != 0) {
               firstVisibleSlot += step;
               repaintTicks = 1;
            }

            if(firstVisibleSlot < 0) {
               firstVisibleSlot = 0;
            }

            if(firstVisibleSlot > maxScroll) {
               firstVisibleSlot = maxScroll;
            }

            return;
         }

         int section = slot & 0xffff;
         // One page is the number of lines that fit the text block; paging moves firstVisibleLine
         // by that amount.
         int page = (menuData[section + 17] & 255) / (fontHeights[menuData[section + 13]] + 1);
         // Example with 20 lines and a page of 6: bit 8 moves 0, 6, 12, 18 (12 < 14 still allows
         // the last step), and bit 4 comes back through 12, 6 and 0.
         if((keys & 4) != 0 && firstVisibleLine > 0) {
            firstVisibleLine -= page;
            repaintTicks = 1;
         }

         if((keys & 8) != 0 && firstVisibleLine < lineCount - page) {
            firstVisibleLine += page;
            repaintTicks = 1;
            return;
         }
      } else {
         int rowOffset = rowsStart + (selectedRow << 2);
         if((menuData[rowOffset + 1] & 255) == 4 || (menuData[rowOffset + 1] & 255) == 9) {
            int count = getItemCount(menuData[rowOffset + 2] & 255);
            int event = menuData[rowOffset + 3] & 255;
            // Option rows cycle with wraparound. Example with count 3: bit 1 moves choice 0 to 2,
            // and bit 2 moves choice 2 to 0.
            if((keys & 1) != 0) {
               --lineLengths[selectedRow];
               if(lineLengths[selectedRow] < 0) {
                  lineLengths[selectedRow] = count - 1;
               }

               onEvent(event, 1);
               repaintTicks = 1;
            }

            if((keys & 2) != 0) {
               ++lineLengths[selectedRow];
               if(lineLengths[selectedRow] >= count) {
                  lineLengths[selectedRow] = 0;
               }

               onEvent(event, 4);
               repaintTicks = 1;
            }
         }

         int wrapUpTo;
         int wrapDownTo;
         // With cursorWraps false, moving past either end leaves the selection at that end.
         if(cursorWraps) {
            wrapUpTo = rowCount - 1;
            wrapDownTo = 0;
         } else {
            wrapUpTo = 0;
            wrapDownTo = rowCount - 1;
         }

         // Screen 2 ignores row movement, so its row 0 stays selected.
         if((keys & 12) != 0 && screenId != 2) {
            if((keys & 4) != 0) {
               --selectedRow;
               // Row 0 of screen 16 is skipped in both directions.
               if(screenId == 16 && selectedRow == 0) {
                  selectedRow = rowCount - 1;
               }

               if(selectedRow < 0) {
                  selectedRow = wrapUpTo;
               }
            } else {
               ++selectedRow;
               if(selectedRow > rowCount - 1) {
                  selectedRow = wrapDownTo;
               }

               if(screenId == 16 && selectedRow == 0) {
                  selectedRow = 1;
               }
            }

            // Scrolls so the selected row is visible: straight up to it, or down until its bottom
            // lies within the clip height plus 1 below firstVisibleRow's top. Example: rows at 0,
            // 28, 56 and 84 with an 80-pixel clip; selecting row 2 gives 84 - 0 > 81, so
            // firstVisibleRow becomes 1 (84 - 28 = 56).
            if(selectedRow < firstVisibleRow) {
               firstVisibleRow = selectedRow;
            }

            while(rowY[selectedRow + 1] - rowY[firstVisibleRow] > (menuData[rowSectionOffset + 17] & 255) + 1) {
               ++firstVisibleRow;
            }

            repaintTicks = 1;
         }
      }

   }

   /**
    * Draws first, then handles keys, then starts any match those keys requested, so the frame
    * shown reflects the state before this input.
    */
   public static void paint(Graphics g, int keys) {
      paintScreen(g);
      handleKeys(keys);
      if(matchRequested) {
         startMatch();
      }

   }

   // Appends a number to the UTF string held in textBuffer; returns the new byte length.
   private static int formatNumber(int value, int prefixLength, int digits, boolean trailingSpace, boolean leadingZeros) {
      char[] chars = new char[digits + 1];
      int length = 0;
      // A negative value gets '-' and its digits come from the absolute value.
      if(value < 0) {
         ++length;
         chars[0] = '-';
         value = -value;
      }

      // Fills the digit places from the right, dropping higher digits. Example: 1000 with 7 digits
      // gives 0,0,0,1,0,0,0 and prints "1000"; 12345678 would print "2345678".
      for(int index = 0; index < digits; ++index) {
         digitBuffer[digits - 1 - index] = (byte)(value % 10);
         value /= 10;
      }

      for(int index = 0; index < digits; ++index) {
         // Leading zeros are skipped unless requested, but the last digit is always kept, so 0
         // prints "0".
         if(leadingZeros || digitBuffer[index] > 0 || index == digits - 1) {
            chars[length++] = (char)(digitBuffer[index] + 48);
            leadingZeros = true;
         }
      }

      if(trailingSpace) {
         chars[length++] = ' ';
      }

      // The prefix already in textBuffer is decoded, joined with the number and re-encoded in
      // place. The byte after it is set to 0, and the count returned includes that byte; callers
      // store it as a record length.
      String prefix = readUtfString(textBuffer, 0, prefixLength);
      String number = new String(chars, 0, length);
      byte[] bytes = toUtfBytes(prefix + number);

      for(int index = 0; index < bytes.length; ++index) {
         textBuffer[index] = bytes[index];
      }

      textBuffer[bytes.length] = 0;
      return bytes.length + 1;
   }

   /**
    * Copies the writeUTF bytes of the record at offset into textBuffer from pos, adds an optional
    * space, writes a 0 after them and returns the end position, which callers pass to formatNumber
    * as prefixLength.
    */
   private static int copyString(byte[] data, int offset, int pos, boolean trailingSpace) {
      int length = data[offset + 0] & 255 | (data[offset + 1] & 255) << 8;
      offset += 2;

      for(int index = 0; index < length; ++index) {
         textBuffer[pos] = data[offset];
         ++pos;
         ++offset;
      }

      if(trailingSpace) {
         textBuffer[pos++] = 32;
      }

      textBuffer[pos] = 0;
      return pos;
   }

   /**
    * Big-endian, as in the save record, unlike the little-endian ints in menuData.
    */
   private static int readBigEndianInt(byte[] data, int offset) {
      return (data[offset + 0] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] << 0 & 255);
   }

   private static void writeBigEndianInt(byte[] data, int offset, int value) {
      data[offset + 0] = (byte)(value >> 24 & 255);
      data[offset + 1] = (byte)(value >> 16 & 255);
      data[offset + 2] = (byte)(value >> 8 & 255);
      data[offset + 3] = (byte)(value >> 0 & 255);
   }

   /**
    * Passes the chosen match to GameCanvas, charges a bet match's stake and switches the app
    * state.
    */
   private static void startMatch() {
      GameCanvas.challengeMode = challengeMode;
      GameCanvas.gameMode = mode;
      GameCanvas.challengeIndex = challengeIndex;
      GameCanvas.gameType = gameType;
      GameCanvas.challengeIndex = challengeIndex;
      // Counts are stored as bytes; capping them at 100 keeps them in range.
      if(mode == 0 && playCounts[gameType][selectedLevel] < 100) {
         ++playCounts[gameType][selectedLevel];
      }

      if(mode == 0) {
         if(challengeMode == 0) {
            // The stake leaves the purse now, and recordWin pays it back along with the
            // winnings. Winnings are stake * 10 / divisor: 500 at divisor 5 gives 1000.
            coins -= stake;
            winnings = stake * 10 / divisor;

            for(int index = 0; index < 9; ++index) {
               GameCanvas.aiSkill[index] = GameCanvas.opponentSkills[opponent][index];
            }
         } else {
            // Challenges pay a fixed 250, the same prize that drawRowItem item 8 shows.
            winnings = 250;
         }
      }

      // colorIndex is 2 for challenges; otherwise it is 0, 3 and 1 for types 0, 1 and 2.
      if(challengeMode == 1) {
         GameCanvas.colorIndex = 2;
      } else {
         switch(gameType) {
         case 0:
            GameCanvas.colorIndex = 0;
            break;
         case 1:
            GameCanvas.colorIndex = 3;
            break;
         case 2:
            GameCanvas.colorIndex = 1;
            break;
         default:
            break;
         }
      }

      // nextAppState is set before setAppState(3) is called.
      GameCanvas.nextAppState = 4;
      GameCanvas.setAppState(3);
      matchRequested = false;
   }

   // phase 2: entering a screen, phase 3: leaving it with a selection.
   private static void onCommand(int screen, int phase) {
      if(phase == 2) {
         // Screen 16's three option rows show bits 0..2 of optionFlags, and phase 3 packs them
         // back.
         if(screen == 16) {
            lineLengths[0] = optionFlags & 1;
            lineLengths[1] = optionFlags >> 1 & 1;
            lineLengths[2] = optionFlags >> 2 & 1;
         }

         if(screen == 2) {
            mode = 0;
         }

         // Screens 11 and 12 set the mode and reset the match fields to type 0, opponent 0 and
         // challenge 0.
         if(screen == 11) {
            mode = 1;
            challengeMode = 0;
            gameType = 0;
            opponent = 0;
            challengeIndex = 0;
         }

         if(screen == 12) {
            mode = 3;
            challengeMode = 0;
            gameType = 0;
            opponent = 0;
            challengeIndex = 0;
         }

         if(screen == 4 || screen == 5 || screen == 7 || screen == 8 || screen == 6) {
            // Text beside the popup frame wraps in the width left after the opponent label. That
            // label is never narrower than the width of popup frame 0.
            labelWidth = measureText(0, getLocalizedOffset(3, opponent));
            if(labelWidth < popupsData[0]) {
               labelWidth = popupsData[0];
            }
         }

         if(screen == 4 || screen == 5) {
            currentText = tauntText;
            // The width leaves room for the label on the left; drawRowItem items 11 and 12 draw
            // the lines labelWidth + 2 pixels right of x.
            wrapText(0, getElementOffset(currentText, 0), 176 - labelWidth - 4);
         }

         if(screen == 7) {
            currentText = 73;
            wrapText(0, getElementOffset(currentText, 0), 176 - labelWidth - 4);
         }

         if(screen == 8) {
            currentText = 74;
            wrapText(0, getElementOffset(currentText, 0), 176 - labelWidth - 4);
         }

         if(screen == 6) {
            // String 40 is rewritten in place with the prize prefix and the payout of the smallest
            // stake, stakeOptions[0] * 10 / divisor.
            int prefixLength = copyString(menuData, getElementOffset(38, 0), 0, false);
            // Example: a smallest stake of 125 with divisor 5 shows 250.
            int length = formatNumber(stakeOptions[0] * 10 / divisor, prefixLength, 7, false, false);
            int target = getElementOffset(40, 0);
            // Only the low length byte is written; textBuffer's 32 bytes keep the length below
            // 256.
            menuData[target + 0] = (byte)length;
            System.arraycopy(textBuffer, 0, menuData, target + 2, length);
            currentText = 40;
            wrapText(0, getElementOffset(currentText, 0), 176 - labelWidth - 4);
         }
      }

      if(phase == 3) {
         if(screen == 16) {
            optionFlags = lineLengths[0] & 1 | (lineLengths[1] & 1) << 1 | (lineLengths[2] & 1) << 2;
         }

         if(screen == 2) {
            // Row 0's choice on screen 2 is the game type.
            gameType = lineLengths[0];
         }

         // nextScreen 2 leaves screen 3 without choosing a level.
         if(screen == 3 && nextScreen != 2) {
            // A locked level goes to screen 7, which shows the refusal text.
            if(levelStates[gameType][selectedLevel] == 0) {
               opponent = levelOpponents[gameType][selectedLevel];
               nextScreen = 7;
            } else {
               opponent = levelOpponents[gameType][selectedLevel];
               if(challengeFlags[gameType][selectedLevel] == 0) {
                  challengeMode = 0;
                  // A bet match needs at least 200 coins; with fewer, the player goes to screen 8.
                  if(coins < 200) {
                     nextScreen = 8;
                  } else {
                     nextScreen = 5;
                     int odds;
                     // odds = 5 - plays / 2 + wins, clamped to 1..9. Example: 4 plays and 1 win
                     // give 5 - 2 + 1 = 4, so a win pays stake * 10 / 4.
                     if((odds = 5 - playCounts[gameType][selectedLevel] / 2 + winCounts[gameType][selectedLevel]) < 1) {
                        odds = 1;
                     }

                     if(odds > 9) {
                        odds = 9;
                     }

                     divisor = odds;
                     int maxStake;
                     // The largest stake is half the purse, capped at 7 digits.
                     if((maxStake = coins / 2) > 9999999) {
                        maxStake = 9999999;
                     }

                     // The stakes offered are a quarter, a half and all of maxStake, rounded down
                     // to 25. Example: 1000 coins give a maxStake of 500 and stakes of 125, 250
                     // and 500.
                     stakeOptions[0] = (maxStake >> 2) / 25 * 25;
                     stakeOptions[1] = (maxStake >> 1) / 25 * 25;
                     stakeOptions[2] = maxStake / 25 * 25;

                     // The three table 6 strings are overwritten in place with '$' and the stake.
                     for(int index = 0; index < 3; ++index) {
                        // The prefix is held as writeUTF leaves it: its length, then '$'.
                        textBuffer[0] = 0;
                        textBuffer[1] = 1;
                        textBuffer[2] = 36;
                        int length = formatNumber(stakeOptions[index], 3, 7, false, false);
                        int target = getLocalizedOffset(6, index);
                        menuData[target + 0] = (byte)length;
                        System.arraycopy(textBuffer, 0, menuData, target + 2, length);
                     }
                  }
               } else {
                  challengeMode = 1;
                  // Challenge levels pick one of the 21 table 4 entries. levelChallenges holds 99
                  // only where challengeFlags is 0, and those entries are never read.
                  challengeIndex = levelChallenges[gameType][selectedLevel];
               }

               // Screens 4 and 5 show this text through tauntText.
               currentText = tauntText = pickTaunt();
            }
         }

         if(screen == 6) {
            // The choice in row 0 of screen 6 picks the stake.
            stake = stakeOptions[lineLengths[0]];
         }
      }

   }

   /**
    * Acts on menu events in phase 0 only; the calls made while cycling options pass other phases
    * and change nothing here.
    */
   private static void onEvent(int event, int phase) {
      if(phase == 0) {
         // Event 21 saves and switches GameCanvas to app state 7.
         if(event == 21) {
            saveRecords();
            GameCanvas.setAppState(7);
         }

         // Events that start a round only set matchRequested; paint calls startMatch afterwards.
         if(event == 6) {
            matchRequested = true;
         }

         if(event == 1) {
            // remaining is 0..15 and type is 0..2. The walk wraps around the 10 levels and stops
            // on the (remaining + 1)-th open challenge level it passes, so one level can be
            // counted more than once. The type needs at least one open level with a nonzero
            // challengeFlags entry, or the loop never ends.
            int remaining = GameCanvas.random.nextInt() & 15;
            int type = (GameCanvas.random.nextInt() & 0xffff) % 3;
            int level = -1;
            int index = 0;

            while(remaining >= 0) {
               if(levelStates[type][index] != 0 && challengeFlags[type][index] != 0) {
                  level = index;
                  --remaining;
               }

               if(++index > 9) {
                  index = 0;
               }
            }

            mode = 2;
            challengeMode = 1;
            gameType = type;
            opponent = 0;
            challengeIndex = levelChallenges[type][level];
            matchRequested = true;
         }

         // Events 15..17 and 18..20 each start a match of type 0, 1 or 2, leaving mode and
         // challengeMode as they are.
         if(event == 15) {
            gameType = 0;
            matchRequested = true;
         }

         if(event == 16) {
            gameType = 1;
            matchRequested = true;
         }

         if(event == 17) {
            gameType = 2;
            matchRequested = true;
         }

         if(event == 18) {
            gameType = 0;
            matchRequested = true;
         }

         if(event == 19) {
            gameType = 1;
            matchRequested = true;
         }

         if(event == 20) {
            gameType = 2;
            matchRequested = true;
         }

         // Event 13 leads to screen 10 once after a type is fully won; handleAction's type 3 path
         // reads nextScreen afterwards.
         if(event == 13 && allLevelsWon) {
            nextScreen = 10;
            allLevelsWon = false;
         }

         // Sets byte 0 of screen 15's second slot record, its text id, to menu string 46 + (event
         // - 22), one of strings 46..51, so that screen 15 shows a different text for each of
         // these events.
         if(event >= 22 && event <= 27) {
            int offset = getElementOffset(15, 2);
            menuData[offset + 18 + 0 + 4] = (byte)(46 + (event - 22));
         }
      }

   }

   /**
    * Moves selectedLevel around screen 3's triangle grid, as drawRowItem item 4 draws it: levels
    * 0..3 in the bottom row, then 4..6, then 7..8, and 9 at the top. Returns true when any
    * direction bit was handled.
    */
   private static boolean handleLevelKeys(int screen, int keys) {
      boolean handled = false;
      switch(screen) {
      case 3:
         int rowStart;
         int rowLength;
         if(selectedLevel < 4) {
            rowStart = 0;
            rowLength = 4;
         } else if(selectedLevel < 7) {
            rowStart = 4;
            rowLength = 3;
         } else if(selectedLevel < 9) {
            rowStart = 7;
            rowLength = 2;
         } else {
            rowStart = 9;
            rowLength = 1;
         }

         // Bits 1 and 2 step one level, crossing rows, within 0..9.
         if((keys & 1) != 0) {
            if(selectedLevel < 9) {
               ++selectedLevel;
            }

            repaintTicks = 1;
         }

         if((keys & 2) != 0) {
            if(selectedLevel > 0) {
               --selectedLevel;
            }

            repaintTicks = 1;
         }

         // Maps the column to the row above. Example: level 2 (row 0..3, column 2) goes to 0 + 4 +
         // 2 * 3 / 4 = 5. From level 9 the result, 10, is clamped to 9.
         if((keys & 4) != 0) {
            selectedLevel = rowStart + rowLength + (selectedLevel - rowStart) * (rowLength - 1) / rowLength;
            if(selectedLevel > 9) {
               selectedLevel = 9;
            }

            repaintTicks = 1;
         }

         // Maps the column to the row below. Example: level 5 (row 4..6, column 1) goes to 4 - 4 +
         // 1 * 4 / 3 = 1.
         if((keys & 8) != 0) {
            selectedLevel = rowStart - (rowLength + 1) + (selectedLevel - rowStart) * (rowLength + 1) / rowLength;
            if(selectedLevel < 0) {
               selectedLevel = 0;
            }

            repaintTicks = 1;
         }

         if((keys & 15) != 0) {
            handled = true;
         }
         break;
      default:
         break;
      }

      return handled;
   }

   // Draws the special item of a slot or row; returns 1 when the default text should be skipped.
   private static int drawRowItem(Graphics g, int item, int x, int y) {
      int handled = 0;
      switch(item) {
      case 2:
         // Shows the image for row 0's choice; cityImages has one image per table 1 entry.
         g.drawImage(cityImages[lineLengths[0]], 88, y, 17);
         handled = 1;
         break;
      // Item 4 draws the level triangle. Row r holds r + 1 cells centered on x, counting down from
      // level 9 at the top, and each cell uses the progressData frame for its level's state.
      case 4: {
         int cellY = y;
         int level = 9;

         for(int row = 0; row < 4; ++row) {
            byte size = progressData[1];
            int cellX = x - row * ((size + 4) / 2) - size / 2;

            for(int column = 0; column < row + 1; ++column) {
               int state;
               if(levelStates[gameType][level] != 0) {
                  if(challengeFlags[gameType][level] == 0) {
                     state = 2;
                  } else {
                     state = 1;
                  }
               } else {
                  state = 0;
               }

               // Sprite-sheet drawing: clip to the frame's size, then draw the sheet shifted by
               // the frame's source position so that only that frame shows.
               int frame = state << 2;
               g.setClip(cellX, cellY, progressData[frame + 0], progressData[frame + 1]);
               g.drawImage(progressImage, cellX - (progressData[frame + 2] & 255), cellY - (progressData[frame + 3] & 255), 20);
               // Won levels get frame 3 centered in the cell, with frame 0's size taken as the
               // cell size.
               if(levelStates[gameType][level] == 2) {
                  int markX = cellX + (progressData[0] - progressData[12] >> 1);
                  int markY = cellY + (progressData[1] - progressData[13] >> 1);
                  g.setClip(markX, markY, progressData[12], progressData[13]);
                  g.drawImage(progressImage, markX - (progressData[14] & 255), markY - (progressData[15] & 255), 20);
               }

               // The 28x28 selection image is centered on the selected cell.
               if(level == selectedLevel) {
                  g.setClip(cellX - (28 - size) / 2, cellY - (28 - size) / 2, 28, 28);
                  g.drawImage(progressSelImage, cellX - (28 - size) / 2, cellY - (28 - size) / 2, 20);
               }

               cellX += size + 4;
               --level;
            }

            cellY += size + 4;
         }

         handled = 1;
         break;
      }
      // Item 5 shows the current challenge's name.
      case 5:
         drawTextAtOffset(g, getLocalizedOffset(4, challengeIndex), x, y, 17);
         handled = 1;
         break;
      case 7: {
         // Item 7 shows the purse: string 37 followed by coins.
         int prefixLength = copyString(menuData, getElementOffset(37, 0), 0, false);
         int length = formatNumber(coins, prefixLength, 7, false, false);
         drawText(g, textBuffer, 0, length, x, y, 17);
         handled = 1;
         break;
      }
      case 8:
         // Item 8 shows the game type name for bet matches, or string 38 with 250 for challenges.
         if(challengeMode != 1) {
            drawTextAtOffset(g, getLocalizedOffset(2, gameType), x, y, 17);
         } else {
            int length = formatNumber(250, copyString(menuData, getElementOffset(38, 0), 0, false), 7, false, false);
            drawText(g, textBuffer, 0, length, x, y, 17);
         }

         handled = 1;
         break;
      case 10: {
         // Item 10 draws a 1-pixel rule across the top of the clip, the opponent's name centered
         // over labelWidth and the opponent's popup frame.
         g.fillRect(0, g.getClipY(), 176, 1);
         int centerX = x + labelWidth / 2;
         drawTextAtOffset(g, getLocalizedOffset(3, opponent), centerX, y + popupsData[1], 17);
         // popupsData holds nine 4-byte frames (36 bytes), one per opponent 0..8. Frame 0's width
         // and height also serve as the minimum label width and the label's y offset.
         int frame = opponent << 2;
         int left = centerX - popupsData[frame + 0] / 2;
         g.setClip(left + 1, y, popupsData[frame + 0], popupsData[frame + 1]);
         g.drawImage(popupsImage, left + 1 - (popupsData[frame + 2] & 255), y - (popupsData[frame + 3] & 255), 20);
         break;
      }
      case 11:
      // Items 11 and 12 draw the last wrapped text to the right of the label, one font 0 line per
      // entry, and return 0.
      case 12: {
         getElementOffset(currentText, 0);
         int textX = x + (labelWidth + 2);
         int textY = y - (fontHeights[0] - 1);
         int start = 0;

         for(int line = 0; line < lineCount; ++line) {
            int length;
            if(((length = lineLengths[2 + line]) & 65536) != 0) {
               length = (length & 0xffff) - 1;
            }

            g.drawString(messageText.substring(start, length + start), textX, textY, 20);
            start += lineLengths[2 + line] & 0xffff;
            textY += fontHeights[0] + 1;
         }

         break;
      }
      // Item 14 shows the winnings after string 39.
      case 14: {
         int prefixLength = copyString(menuData, getElementOffset(39, 0), 0, false);
         int length = formatNumber(winnings, prefixLength, 7, false, false);
         drawText(g, textBuffer, 0, length, x, y, 17);
         handled = 1;
         break;
      }
      default:
         break;
      }

      return handled;
   }

   /**
    * Credits a win in mode 0 and marks the level won; other modes change nothing.
    */
   public static void recordWin() {
      allLevelsWon = false;
      if(mode == 0) {
         if(challengeMode == 0) {
            // The stake taken by startMatch comes back along with the winnings.
            coins += stake;
         }

         coins += winnings;
         if(coins > 9999999) {
            coins = 9999999;
         }

         if(winCounts[gameType][selectedLevel] < 100) {
            ++winCounts[gameType][selectedLevel];
         }

         int completed = 0;

         for(int level = 0; level < 10; ++level) {
            if(level != selectedLevel && levelStates[gameType][level] == 2) {
               ++completed;
            }
         }

         // Flags the win that makes a type fully won: the other 9 levels were already won and this
         // one was not. Winning an already won level again does not set it.
         if(completed == 9 && levelStates[gameType][selectedLevel] != 2) {
            allLevelsWon = true;
         }

         levelStates[gameType][selectedLevel] = 2;
      }

   }

   /**
    * Picks one of three taunts. Bet matches choose by the win percentage wins * 100 / (plays + 1):
    * under 40 gives 78..80, under 70 gives 81..83, otherwise 84..86. Example: 3 wins in 5 plays
    * give 50, so 81..83. Challenges use 75..77.
    */
   private static int pickTaunt() {
      int variant = (GameCanvas.random.nextInt() & 255) % 3;
      int text;
      if(challengeMode == 0) {
         int ratio;
         if((ratio = winCounts[gameType][selectedLevel] * 100 / (playCounts[gameType][selectedLevel] + 1)) < 40) {
            text = 78 + variant;
         } else if(ratio < 70) {
            text = 81 + variant;
         } else {
            text = 84 + variant;
         }
      } else {
         text = 75 + variant;
      }

      return text;
   }

   /**
    * Cups are the grid's rows: cup 0 is levels 0..3, cup 1 is 4..6, cup 2 is 7..8 and cup 3 is
    * level 9. A cup is cleared, returning 1, when all its levels are won and coins exceed its
    * threshold; exactly 3000 coins does not clear cup 0. Cups 4 and above return 0.
    */
   private static int isCupCleared(int type, int cup) {
      int cleared = 0;
      if(cup < 4) {
         int first;
         int count;
         int requiredCoins;
         switch(cup) {
         case 1:
            first = 4;
            count = 3;
            requiredCoins = 7000;
            break;
         case 2:
            first = 7;
            count = 2;
            requiredCoins = 12000;
            break;
         case 3:
            first = 9;
            count = 1;
            requiredCoins = 18000;
            break;
         default:
            first = 0;
            count = 4;
            requiredCoins = 3000;
            break;
         }

         if(coins > requiredCoins) {
            cleared = 1;

            for(int level = first; level < first + count; ++level) {
               if(levelStates[type][level] != 2) {
                  cleared = 0;
               }
            }
         }
      }

      return cleared;
   }

   /**
    * Opens the locked levels of a cup; open and won levels keep their state, and cup 4 and above
    * do nothing.
    */
   private static void unlockCup(int type, int cup) {
      if(cup < 4) {
         int first;
         int count;
         switch(cup) {
         case 1:
            first = 4;
            count = 3;
            break;
         case 2:
            first = 7;
            count = 2;
            break;
         case 3:
            first = 9;
            count = 1;
            break;
         default:
            first = 0;
            count = 4;
            break;
         }

         for(int level = first; level < first + count; ++level) {
            if(levelStates[type][level] == 0) {
               levelStates[type][level] = 1;
            }
         }
      }

   }

   /**
    * Each cleared cup opens the next cup of the same type. Example: all of levels 0..3 of type 1
    * won with 3500 coins opens levels 4..6 of type 1. Clearing cup 3 asks for cup 4, which
    * unlockCup ignores.
    */
   private static void unlockEligibleCups() {
      for(int type = 0; type < 3; ++type) {
         for(int cup = 0; cup < 4; ++cup) {
            if(isCupCleared(type, cup) != 0) {
               unlockCup(type, cup + 1);
            }
         }
      }

   }

   /**
    * The save record is 1024 bytes, of which 119 are used. optionFlags and coins come first as
    * big-endian ints. Then come 30 bytes each of levelStates, playCounts and winCounts, ordered by
    * type then level, and finally 21 bytes of GameCanvas.fewestShots. Only the first enumerated
    * record is read. Returns 0 on success, 1 when opening or reading failed, 2 when closing
    * failed.
    */
   private static int loadRecords() {
      RecordStore store = null;
      int result = 0;

      try {
         store = RecordStore.openRecordStore("pooluh", false);
         byte[] data = new byte[1024];
         RecordEnumeration records = store.enumerateRecords((RecordFilter)null, (RecordComparator)null, false);
         // A record larger than the 1024-byte buffer throws and is reported as a read failure.
         store.getRecord(records.nextRecordId(), data, 0);
         int pos = 0;
         optionFlags = readBigEndianInt(data, 0);
         pos += 4;
         coins = readBigEndianInt(data, 4);
         pos += 4;

         for(int type = 0; type < 3; ++type) {
            for(int level = 0; level < 10; ++level) {
               levelStates[type][level] = data[pos];
               ++pos;
            }
         }

         for(int type = 0; type < 3; ++type) {
            for(int level = 0; level < 10; ++level) {
               playCounts[type][level] = data[pos];
               ++pos;
            }
         }

         for(int type = 0; type < 3; ++type) {
            for(int level = 0; level < 10; ++level) {
               winCounts[type][level] = data[pos];
               ++pos;
            }
         }

         for(int index = 0; index < 21; ++index) {
            GameCanvas.fewestShots[index] = data[pos];
            ++pos;
         }
      } catch (Exception e) {
         // Every step that can fail in opening or reading comes before the first field is
         // assigned.
         result = 1;
      }

      // The store is closed even after a read failure.
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            result = 2;
         }
      }

      return result;
   }

   /**
    * Rewrites the save as one 1024-byte record in the layout loadRecords reads. Returns 0 on
    * success, 1 when the old store could not be deleted (as when none exists yet), 2 when writing
    * failed and 3 when closing failed; a later failure replaces an earlier code.
    */
   public static int saveRecords() {
      RecordStore store = null;
      int result = 0;
      Runtime.getRuntime().gc();
      byte[] data = new byte[1024];

      try {
         // When the delete succeeds, the record added below is the store's only one, and so the
         // first record loadRecords enumerates.
         RecordStore.deleteRecordStore("pooluh");
      } catch (Exception e) {
         result = 1;
      }

      int pos = 0;
      writeBigEndianInt(data, 0, optionFlags);
      pos += 4;
      writeBigEndianInt(data, 4, coins);
      pos += 4;

      for(int type = 0; type < 3; ++type) {
         for(int level = 0; level < 10; ++level) {
            data[pos] = levelStates[type][level];
            ++pos;
         }
      }

      for(int type = 0; type < 3; ++type) {
         for(int level = 0; level < 10; ++level) {
            data[pos] = playCounts[type][level];
            ++pos;
         }
      }

      for(int type = 0; type < 3; ++type) {
         for(int level = 0; level < 10; ++level) {
            data[pos] = winCounts[type][level];
            ++pos;
         }
      }

      for(int index = 0; index < 21; ++index) {
         data[pos] = (byte)GameCanvas.fewestShots[index];
         ++pos;
      }

      try {
         store = RecordStore.openRecordStore("pooluh", true);
         store.addRecord(data, 0, 1024);
      } catch (Exception e) {
         result = 2;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            result = 3;
         }
      }

      return result;
   }

   /**
    * Draws a black 176-pixel band and tiles the separator image 6 times, 32 pixels apart, along
    * its top and bottom edges, 4 pixels above each edge.
    */
   private static void drawBackground(Graphics g, int y, int height) {
      g.setGrayScale(0);
      g.fillRect(0, y, 176, height);

      for(int index = 0; index < 6; ++index) {
         g.drawImage(separatorImage, index * 32, y - 4, 20);
         g.drawImage(separatorImage, index * 32, y + height - 4, 20);
      }

   }

   /**
    * Draws a vertically centered dialog with room for lines of font 1 and an optional title
    * (titleOffset < 0 for none), plus table 5 soft-key labels (negative for none). Returns the y
    * of the first body line, with font 1 set and the clip on the panel. Example: font 1 15 high, 2
    * lines, a title in an 18-pixel font 2: 4 + 32 + 20 = 56, so y = (220 - 56) / 2 = 82.
    */
   private static int drawDialogFrame(Graphics g, int titleOffset, int lines, int leftKey, int rightKey) {
      g.setClip(0, 0, 176, 220);
      int height = 4 + (fontHeights[1] + 1) * lines;
      if(titleOffset >= 0) {
         height += fontHeights[2] + 2;
      }

      int y = (220 - height) / 2;
      // A dialog too tall to leave the soft-key row free is pinned to y 1 and cut to 220 minus
      // font 0's height, with the scroll arrow at the bottom center (anchor 33 is BOTTOM|HCENTER).
      if(height > 220 - fontHeights[0]) {
         y = 1;
         height = 220 - fontHeights[0];
      }

      drawBackground(g, y, height);
      if(y == 1) {
         g.drawImage(GameCanvas.scrollArrowImage, 88, 220, 33);
      }

      g.setGrayScale(255);
      setFontIndex(g, 0);
      if(leftKey >= 0) {
         drawTextAtOffset(g, getLocalizedOffset(5, leftKey), 2, 219, 36);
      }

      if(rightKey >= 0) {
         drawTextAtOffset(g, getLocalizedOffset(5, rightKey), 174, 219, 40);
      }

      y += 2;
      g.setClip(0, y, 176, height - 2);
      if(titleOffset >= 0) {
         setFontIndex(g, 2);
         drawTextAtOffset(g, titleOffset, 88, y, 17);
         y += fontHeights[2] + 2;
      }

      setFontIndex(g, 1);
      return y;
   }

   /**
    * Draws a loading panel with its label and a bar filled in eighths. Example: progress 3 fills
    * 88 * 3 / 8 = 33 pixels; any value above 8 fills all 88.
    */
   public static void drawProgressBar(Graphics g, int progress) {
      g.setClip(0, 0, 176, 220);
      int height = fontHeights[2] + 8;
      int y = (220 - height) / 2;
      drawBackground(g, y, height);
      g.setGrayScale(255);
      // The outline covers x 42..133, so the 88-pixel fill starting at 44 stays inside it.
      g.drawRect(42, y + 2 + fontHeights[2], 91, 5);
      if(progress > 0) {
         if(progress > 8) {
            progress = 8;
         }

         int barWidth = 88 * progress / 8;
         g.fillRect(44, y + 4 + fontHeights[2], barWidth, 2);
      }

      setFontIndex(g, 2);
      drawTextAtOffset(g, getLocalizedOffset(5, 47), 88, y + 2, 17);
   }

   /**
    * Wraps challenge text 52 + challenge in font 1, 8 pixels narrower than width;
    * drawChallengeBrief draws from the lines this leaves in lineLengths and messageText, so this
    * call must come first.
    */
   public static void wrapChallengeText(int challenge, int width) {
      wrapText(1, getElementOffset(52 + challenge, 0), width - 8);
   }

   /**
    * One extra line holds the label and GameCanvas.fewestShots[challenge], written as one or two
    * digits, so values 0..99.
    */
   public static void drawChallengeBrief(Graphics g, int challenge, int firstLine, int unused, boolean starting) {
      int titleOffset = getLocalizedOffset(4, challenge);
      int leftKey;
      // The left key shows string 44 when starting and 46 otherwise.
      if(starting) {
         leftKey = 44;
      } else {
         leftKey = 46;
      }

      int y = drawDialogFrame(g, titleOffset, lineCount + 1, leftKey, -1);
      if(firstLine > 0) {
         --firstLine;
      }

      getElementOffset(52 + challenge, 0);
      int start = 0;

      for(int line = 0; line < firstLine; ++line) {
         start += lineLengths[2 + line];
      }

      for(int line = firstLine; line < lineCount; ++line) {
         g.drawString(messageText.substring(start, start + lineLengths[2 + line]), 88, y, 17);
         start += lineLengths[2 + line];
         y += fontHeights[1] + 1;
      }

      int labelOffset = getLocalizedOffset(5, 40);
      int length = menuData[labelOffset + 0] & 255 | (menuData[labelOffset + 1] & 255) << 8;
      String label = readUtfString(menuData, labelOffset + 2, length);
      int labelLength = label.length();
      int pos;

      for(pos = 0; pos < labelLength; ++pos) {
         charBuffer[pos] = label.charAt(pos);
      }

      int best;
      // The tens digit is written only for values above 9.
      if((best = GameCanvas.fewestShots[challenge]) > 9) {
         charBuffer[pos] = (char)(best / 10 + 48);
         ++pos;
      }

      charBuffer[pos] = (char)(best % 10 + 48);
      ++pos;
      g.drawChars(charBuffer, 0, pos, 89, y, 17);
   }

   /**
    * Result dialog: the challenge's name as the title, table 5 strings 42 and 43 as two lines, and
    * string 45 on the left key.
    */
   public static void drawResultDialog(Graphics g, int challenge, int unused) {
      int y = drawDialogFrame(g, getLocalizedOffset(4, challenge), 2, 45, -1);
      drawTextAtOffset(g, getLocalizedOffset(5, 42), 88, y, 17);
      int nextY = y + (fontHeights[1] + 1);
      drawTextAtOffset(g, getLocalizedOffset(5, 43), 88, nextY, 17);
   }

   /**
    * Menu dialog titled by table 5 string 25; item i shows string 26 + items[i], and the selected
    * item is bracketed by two wedges pointing at it.
    */
   public static void drawOptionList(Graphics g, int selected, int[] items, int count) {
      int y = drawDialogFrame(g, getLocalizedOffset(5, 25), count, 46, -1);

      for(int index = 0; index < count; ++index) {
         int textOffset = getLocalizedOffset(5, 26 + items[index]);
         if(index == selected) {
            // The half width adds font 1's height plus 2 to the text width, so the wedges stay
            // clear of the text.
            int halfWidth = (measureText(1, textOffset) + fontHeights[1] + 2) / 2;
            drawWedge(g, 88 - halfWidth, y + 1, fontHeights[1] - 2, 1);
            drawWedge(g, 88 + halfWidth, y + 1, fontHeights[1] - 2, -1);
         }

         drawTextAtOffset(g, textOffset, 88, y, 17);
         y += fontHeights[1] + 1;
      }

   }

   /**
    * Left soft-key label, table 5 string 46, in the same place paintScreen uses.
    */
   public static void drawLeftSoftKey(Graphics g) {
      g.setGrayScale(255);
      setFontIndex(g, 0);
      drawTextAtOffset(g, getLocalizedOffset(5, 46), 2, 219, 36);
   }

   /**
    * Right soft-key label, table 5 string 50.
    */
   public static void drawRightSoftKey(Graphics g) {
      g.setGrayScale(255);
      setFontIndex(g, 0);
      drawTextAtOffset(g, getLocalizedOffset(5, 50), 174, 219, 40);
   }

   /**
    * Draws the yes and no labels, table 5 strings 18 and 19, on the two soft keys.
    */
   public static void drawYesNoKeys(Graphics g) {
      g.setGrayScale(255);
      setFontIndex(g, 0);
      drawTextAtOffset(g, getLocalizedOffset(5, 18), 2, 219, 36);
      drawTextAtOffset(g, getLocalizedOffset(5, 19), 174, 219, 40);
   }

   /**
    * One-line band showing table 5 string text centered on x.
    */
   public static void drawTitledPanel(Graphics g, int text, int x, int y) {
      drawBackground(g, y, fontHeights[1] + 2);
      g.setGrayScale(255);
      setFontIndex(g, 1);
      drawTextAtOffset(g, getLocalizedOffset(5, text), x, y + 1, 17);
   }

   /**
    * Match statistics in 12 scrollable rows: even rows are table 5 labels 34..39, and odd rows
    * show two values from GameCanvas.stats, one per player, at x 44 and x 132. firstRow 0 and 6
    * choose the arrow strip, as in paintScreen.
    */
   public static void drawMatchStats(Graphics g, int firstRow) {
      g.setClip(0, 0, 176, 220);
      int y = drawDialogFrame(g, getLocalizedOffset(5, 27), 6, 46, -1);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(0, 0, 176, 220);
      if(firstRow == 0) {
         g.setClip(0, 215, 176, 5);
      } else if(firstRow == 6) {
         g.setClip(0, 209, 176, 6);
      }

      g.drawImage(GameCanvas.scrollArrowImage, 88, 209, 17);
      g.setClip(clipX, clipY, clipWidth, clipHeight);

      for(int row = 0; row < 12; ++row) {
         if(row >= firstRow) {
            if((row & 1) == 0) {
               drawTextAtOffset(g, getLocalizedOffset(5, 34 + (row >> 1)), 88, y, 17);
               y += fontHeights[1] + 1;
            } else {
               getLocalizedOffset(5, 51);
               int value1 = GameCanvas.stats[(row >> 1) * 2 + 0];
               // Values are written from charBuffer[1] on as "1:" or "2:" followed by up to three
               // digits without leading zeros. Example: 105 gives "1:105" and 7 gives "1:7".
               charBuffer[1] = '1';
               charBuffer[2] = ':';
               int pos = 3;
               if(value1 > 99) {
                  charBuffer[3] = (char)(value1 / 100 + 48);
                  ++pos;
               }

               if(value1 > 9) {
                  charBuffer[pos] = (char)(value1 % 100 / 10 + 48);
                  ++pos;
               }

               charBuffer[pos] = (char)(value1 % 10 + 48);
               ++pos;
               g.drawChars(charBuffer, 1, pos - 1, 44, y, 17);
               int value2 = GameCanvas.stats[(row >> 1) * 2 + 1];
               charBuffer[1] = '2';
               pos = 3;
               if(value2 > 99) {
                  charBuffer[3] = (char)(value2 / 100 + 48);
                  ++pos;
               }

               if(value2 > 9) {
                  charBuffer[pos] = (char)(value2 % 100 / 10 + 48);
                  ++pos;
               }

               charBuffer[pos] = (char)(value2 % 10 + 48);
               ++pos;
               g.drawChars(charBuffer, 1, pos - 1, 132, y, 17);
               // Value rows take 2 pixels more than label rows.
               y += fontHeights[1] + 3;
            }
         }
      }

   }

   /**
    * Works like drawOptionList, except that the title is table 5 string title and the items are
    * consecutive table 5 strings starting at firstText.
    */
   public static void drawChoiceDialog(Graphics g, int title, int firstText, int count, int selected) {
      int y = drawDialogFrame(g, getLocalizedOffset(5, title), count, 46, -1);

      for(int index = 0; index < count; ++index) {
         int textOffset = getLocalizedOffset(5, firstText + index);
         if(index == selected) {
            int halfWidth = (measureText(1, textOffset) + fontHeights[1] + 2) / 2;
            drawWedge(g, 88 - halfWidth, y + 1, fontHeights[1] - 2, 1);
            drawWedge(g, 88 + halfWidth, y + 1, fontHeights[1] - 2, -1);
         }

         drawTextAtOffset(g, textOffset, 88, y, 17);
         y += fontHeights[1] + 1;
      }

   }
}
