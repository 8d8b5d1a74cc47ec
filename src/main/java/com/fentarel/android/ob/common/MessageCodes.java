/*
 * Declares integer codes as public static fields. A first series of protocolCode fields runs from
 * 2 to 502 with gaps. A second series repeats many of the same values under Alt names and adds 1
 * and 26 to 28. There are also two zero slots and two fields held at Integer.MIN_VALUE. Nothing
 * here maps a code to a meaning.
 */
package com.fentarel.android.ob.common;

/**
 * The fields are not final, so they are not compile-time constants: they can't serve as switch
 * case labels, and any code may reassign them at runtime.
 */
public class MessageCodes {

  /**
   * Zero, as is unusedCodeSlotB, so the two compare equal.
   */
  public static int unusedCodeSlotA = 0;
  public static int protocolCode2 = 2;
  public static int protocolCode3 = 3;
  public static int protocolCode4 = 4;
  public static int protocolCode5 = 5;

  public static int protocolCode6 = 6;
  public static int protocolCode7 = 7;
  public static int protocolCode8 = 8;
  public static int protocolCode9 = 9;
  public static int protocolCode10 = 10;

  public static int protocolCode11 = 11;
  public static int protocolCode12 = 12;
  public static int protocolCode13 = 13;
  public static int protocolCode14 = 14;
  public static int protocolCode15 = 15;

  public static int protocolCode16 = 16;
  public static int protocolCode17 = 17;
  public static int protocolCode18 = 18;
  public static int protocolCode19 = 19;
  public static int protocolCode20 = 20;

  public static int protocolCode21 = 21;
  public static int protocolCode22 = 22;
  public static int protocolCode23 = 23;
  public static int protocolCode24 = 24;
  public static int protocolCode25 = 25;

  /**
   * Values 26 to 28 are skipped here; they appear only in the second series, as protocolCode26 to
   * protocolCode28.
   */
  public static int protocolCode29 = 29;

  public static int protocolCode30 = 30;
  public static int protocolCode31 = 31;
  public static int protocolCode32 = 32;
  public static int protocolCode33 = 33;
  public static int protocolCode34 = 34;

  public static int protocolCode35 = 35;
  public static int protocolCode36 = 36;

  /**
   * The numbering has gaps here: 37 to 40 and 42 to 50 have no field.
   */
  public static int protocolCode41 = 41;

  public static int protocolCode51 = 51;
  public static int protocolCode52 = 52;
  public static int protocolCode53 = 53;
  public static int protocolCode54 = 54;
  public static int protocolCode55 = 55;

  public static int protocolCode56 = 56;
  public static int protocolCode57 = 57;

  public static int protocolCode58 = 58;
  public static int protocolCode59 = 59;
  public static int protocolCode60 = 60;

  public static int protocolCode61 = 61;
  public static int protocolCode62 = 62;
  public static int protocolCode63 = 63;

  public static int protocolCode71 = 71;
  public static int protocolCode72 = 72;

  public static int protocolCode81 = 81;

  public static int protocolCode82 = 82;
  public static int protocolCode83 = 83;

  public static int protocolCode85 = 85;
  public static int protocolCode86 = 86;
  public static int protocolCode87 = 87;
  public static int protocolCode88 = 88;
  public static int protocolCode89 = 89;

  public static int protocolCode90 = 90;
  public static int protocolCode91 = 91;

  public static int protocolCode93 = 93;
  public static int protocolCode94 = 94;
  public static int protocolCode95 = 95;

  public static int protocolCode96 = 96;
  public static int protocolCode97 = 97;
  public static int protocolCode98 = 98;
  public static int protocolCode99 = 99;

  public static int protocolCode104 = 104;

  public static int protocolCode105 = 105;
  public static int protocolCode107 = 107;
  public static int protocolCode108 = 108;
  public static int protocolCode109 = 109;

  public static int protocolCode113 = 113;

  /**
   * 500 to 502 are the largest values declared.
   */
  public static int protocolCode500 = 500;
  public static int protocolCode501 = 501;
  public static int protocolCode502 = 502;

  public static int unusedCodeSlotB = 0;
  /**
   * protocolCode1Alt and protocolCode1 both hold 1, so a match on the number can't tell which name
   * was meant.
   */
  public static int protocolCode1Alt = 1;

  public static int protocolCode1 = 1;
  /**
   * From here the Alt fields repeat values of the first series: protocolCode2Alt equals
   * protocolCode2, and likewise for 2 to 17 and 21 to 25.
   */
  public static int protocolCode2Alt = 2;

  public static int protocolCode3Alt = 3;
  public static int protocolCode4Alt = 4;
  public static int protocolCode5Alt = 5;
  public static int protocolCode6Alt = 6;
  public static int protocolCode7Alt = 7;
  public static int protocolCode8Alt = 8;
  public static int protocolCode9Alt = 9;
  public static int protocolCode10Alt = 10;
  public static int protocolCode11Alt = 11;

  public static int protocolCode12Alt = 12;
  public static int protocolCode13Alt = 13;
  public static int protocolCode14Alt = 14;
  public static int protocolCode15Alt = 15;
  public static int protocolCode16Alt = 16;
  public static int protocolCode17Alt = 17;

  /**
   * 18 to 20 have no Alt field; the series resumes at 21.
   */
  public static int protocolCode21Alt = 21;
  public static int protocolCode22Alt = 22;
  public static int protocolCode23Alt = 23;
  public static int protocolCode24Alt = 24;
  public static int protocolCode25Alt = 25;

  /**
   * These three have no Alt suffix and no counterpart in the first series.
   */
  public static int protocolCode26 = 26;
  public static int protocolCode27 = 27;
  public static int protocolCode28 = 28;

  /**
   * TipsList shows these two tips, but no code in the tree sends or names their numbers. Until the
   * drone's numbers for them are known they hold a value no parsed code can take, so the two
   * branches never match.
   */
  public static int protocolCodeRtlDynamic = Integer.MIN_VALUE;
  /**
   * Holds the same value as the field above, so the two compare equal to each other.
   */
  public static int protocolCodeCinemaAngleSport = Integer.MIN_VALUE;
}
