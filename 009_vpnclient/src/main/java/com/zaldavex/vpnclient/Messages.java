package com.zaldavex.vpnclient;

import java.util.Locale;

/**
 * The fields are never assigned in this class. loadLocale only instantiates a VcMsg_ class by
 * name.
 */
public abstract class Messages {
  public static String messageD;
  public static String messageInt;
  public static String messageF;
  public static String messageVoid;
  public static String messageH;
  public static String messageChar;
  public static String messageC;
  public static String messageCase;
  public static String messageE;
  public static String messageFor;
  public static String messageDo;
  public static String messageElse;
  public static String messageG;
  public static String messageA;
  public static String messageB;
  public static String messageTry;
  public static String messageNew;
  public static String messageLong;
  public static String messageByte;
  public static String messageGoto;
  public static String messageIf;

  static {
    String language = Locale.getDefault().getLanguage();
    // Chinese maps to the suffix "cn". Other languages use their own code, e.g. "de" loads
    // VcMsg_de.
    if ("zh".equals(language)) {
      loadLocale("cn"); //$NON-NLS-1$
    }
    else {
      loadLocale(language);
    }
  }

  /**
   * If the locale's class cannot be loaded or instantiated, VcMsg_en is tried. If that fails too,
   * the error is ignored and the fields keep their current values.
   */
  public static synchronized void loadLocale(String locale) {
    try {
      Class.forName("com.zaldavex.vc.VcMsg_"+locale).newInstance();
    }catch(Exception e){
      try {
        Class.forName("com.zaldavex.vc.VcMsg_en").newInstance();
      }catch(Exception e1){
      }
    }
  }

}
