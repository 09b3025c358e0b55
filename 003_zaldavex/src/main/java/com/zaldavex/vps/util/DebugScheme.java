/*
 * Reads the DEBUG_SCHEME setting as a number and splits its low byte into two three-bit fields and
 * two single-bit switches. Every accessor fetches and parses the setting again, so a change to it
 * takes effect on the next call. A missing or non-numeric value counts as 0, which makes every
 * field 0 and every switch false. The static scheme string is separate from that setting; it is
 * only stored and returned.
 */
package com.zaldavex.vps.util;

//This class is used for parsing Debug Scheme bits
//Bit 0-2 low field
//Bit 3-5 middle field
//Bit 6 switch
//Bit 7 switch

public class DebugScheme
{
  public static final int TYPE_CHAR=0;
  public static final int TYPE_DOUBLE=1;
  public static final int TYPE_INT=2;
  public static final int TYPE_LONG=3;
  public static final int TYPE_CASE=4;
  public static final int TYPE_BYTE=5;
  public static final int TYPE_TRY=6;
  public static final int TYPE_ID=7;
  
  private static final int MASK_LOW=7;
  /**
   * 7*8 is 56, binary 111000, which selects bits 3-5.
   */
  private static final int MASK_MID=7*8;
  private static final int FLAG_BIT6=0x40;
  private static final int FLAG_BIT7=0x80;
  
  private static String scheme;


  public static int getLowBits() //Get bits 0-2
  {
    long debugScheme= 0;
    try { debugScheme = Long.parseLong(SystemConfig.getSetting("DEBUG_SCHEME")); }
    catch (Exception e) { }
    // For example, a setting of "205" (binary 11001101) gives a low field of 5.
    return (int)(debugScheme & MASK_LOW);
  }
  public static int getMidBits() //Get bits 3-5
  {
    long debugScheme= 0;
    try { debugScheme = Long.parseLong(SystemConfig.getSetting("DEBUG_SCHEME")); }
    catch (Exception e) { }
    // The mask is applied before the shift so that higher bits stay out. With "205", (205 & 56) >>
    // 3 gives 1.
    return (int)((debugScheme & MASK_MID)>>3);
  }
  public static boolean isBit7Set() //Get bit 7 switch state
  {
    long debugScheme= 0;
    try { debugScheme = Long.parseLong(SystemConfig.getSetting("DEBUG_SCHEME")); }
    catch (Exception e) { }
    // The bit is masked before it is shifted, so 0x180 still reads as set and 0x100 reads as
    // clear.
    return ((debugScheme&FLAG_BIT7)>>7) == 1;
  }
  public static boolean isBit6Set() //Get bit 6 switch state
  {
    long debugScheme= 0;
    try { debugScheme = Long.parseLong(SystemConfig.getSetting("DEBUG_SCHEME")); }
    catch (Exception e) { }
    return ((debugScheme&FLAG_BIT6)>>6) == 1;
  }
  public static boolean hasMidBits()
  {
    return getMidBits()>0;
  }
  public static boolean isDebugEnabled()
  {
    long debugScheme = 0;
    try { debugScheme = Long.parseLong(SystemConfig.getSetting("DEBUG_SCHEME")); }
    catch (Exception e) { }
    // Any positive value turns debugging on, even one whose low eight bits are all zero, such as
    // 256. A negative value does not.
    return debugScheme>0;
  }
  public static void setScheme(String s)
  {
    scheme=s;
  }
  public static String getScheme()
  {
    return scheme;
  }
  

}
