/*
 * Holds six attribute id arrays and, for each one, named int positions into it, so code can pick
 * an attribute's slot by name instead of by number. Each position constant equals its ordinal
 * minus one: for example, buttonThemeFifteenthIndex is 0xe, which is 14, the last slot of the
 * 15-entry buttonThemeAttrs. All fields are public static and not final, so a reassignment is seen
 * by every reader of the class.
 */
package app.compat.extension;

/** Attribute id arrays and, for each array, the index of every attribute within it. */
public abstract class ResourceIds {
  /**
   * These are positions 0x8 to 0xe of buttonThemeAttrs; positions 0x0 to 0x7 are declared near the
   * end of the class.
   */
  public static int buttonThemeNinthIndex = 0x8;
  public static int buttonThemeTenthIndex = 0x9;
  public static int buttonThemeEleventhIndex = 0xa;
  public static int buttonThemeTwelfthIndex = 0xb;
  public static int buttonThemeThirteenthIndex = 0xc;
  public static int buttonThemeFourteenthIndex = 0xd;
  public static int buttonThemeFifteenthIndex = 0xe;

  public static int listThemeFirstIndex = 0x0;
  public static int listThemeSecondIndex = 0x1;
  public static int listThemeThirdIndex = 0x2;
  public static int listThemeFourthIndex = 0x3;
  public static int listThemeFifthIndex = 0x4;
  public static int listThemeSixthIndex = 0x5;
  public static int listThemeSeventhIndex = 0x6;
  public static int listThemeEighthIndex = 0x7;
  public static int listThemeNinthIndex = 0x8;
  public static int listThemeTenthIndex = 0x9;
  public static int listThemeEleventhIndex = 0xa;
  public static int listThemeTwelfthIndex = 0xb;
  public static int listThemeThirteenthIndex = 0xc;
  public static int listThemeFourteenthIndex = 0xd;
  public static int listThemeFifteenthIndex = 0xe;

  public static int[] chatThemeAttrs =
      {2130968617, 2130968619};

  /**
   * The second id here also ends buttonThemeAttrs and listThemeAttrs.
   */
  public static int[] cardThemeAttrs =
      {2130968672, 2130970164};

  public static int[] toolbarThemeAttrs =
      {
          2130969106,
          2130969107,
          2130969142,
          2130969143,
          2130969144,
          2130969410
      };

  public static int[] dialogThemeAttrs =
      {
          2130969930,
          2130969980,
          2130969981
      };

  public static int[] buttonThemeAttrs = {
      2130968682,
      2130968879,
      2130969225,
      2130969226,
      2130970054,
      2130970055,
      2130970056,
      2130970057,
      2130970058,
      2130970059,
      2130970060,
      2130970061,
      2130970062,
      2130970063,
      2130970164
  };

  /**
   * This array shares its first id, its last id and the ten ids from 2130970054 to 2130970063 with
   * buttonThemeAttrs. The shared run starts at slot 3 here and at slot 4 there, so button and list
   * index constants cannot be swapped.
   */
  public static int[] listThemeAttrs = {
      2130968682,
      2130969224,
      2130969888,
      2130970054,
      2130970055,
      2130970056,
      2130970057,
      2130970058,
      2130970059,
      2130970060,
      2130970061,
      2130970062,
      2130970063,
      2130970099,
      2130970164
  };

  /**
   * Each family's positions run from 0 to its array length minus one: chat and card have two,
   * toolbar six and dialog three.
   */
  public static int chatThemeFirstIndex = 0x0;
  public static int chatThemeSecondIndex = 0x1;

  public static int cardThemeFirstIndex = 0x0;
  public static int cardThemeSecondIndex = 0x1;

  public static int toolbarThemeFirstIndex = 0x0;
  public static int toolbarThemeSecondIndex = 0x1;
  public static int toolbarThemeThirdIndex = 0x2;
  public static int toolbarThemeFourthIndex = 0x3;
  public static int toolbarThemeFifthIndex = 0x4;
  public static int toolbarThemeSixthIndex = 0x5;

  public static int dialogThemeFirstIndex = 0x0;
  public static int dialogThemeSecondIndex = 0x1;
  public static int dialogThemeThirdIndex = 0x2;

  public static int buttonThemeFirstIndex = 0x0;
  public static int buttonThemeSecondIndex = 0x1;
  public static int buttonThemeThirdIndex = 0x2;
  public static int buttonThemeFourthIndex = 0x3;
  public static int buttonThemeFifthIndex = 0x4;
  public static int buttonThemeSixthIndex = 0x5;
  public static int buttonThemeSeventhIndex = 0x6;
  public static int buttonThemeEighthIndex = 0x7;
}
