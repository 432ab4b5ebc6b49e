package com.raltafen.sante.comm;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Serial communication exception.
 */
public class SerialException extends Exception {

 private static final long serialVersionUID = -8210834837987315796L;

 /**
  * Messages always come from the French bundle, whatever the default locale.
  */
 private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.sante.comm.i18n.exception", Locale.FRENCH);
 public static final String READER_SEARCH_ERROR = "READER_SEARCH_ERROR";
 public static final String PORT_OPEN_ERROR = "PORT_OPEN_ERROR";
 public static final String PORT_READ_ERROR = "PORT_READ_ERROR";
 public static final String TECHNICAL_ERROR = "TECHNICAL_ERROR";
 public static final String MISSING_CALLBACK_ERROR = "MISSING_CALLBACK_ERROR";

 private final String code;

 /**
  * Construct an exception with his code.
  * @param errorCode error code
  * @param params params to customise message
  */
 public SerialException(String errorCode, String ... params) {
  super(getErrorLabel(BUNDLE, errorCode, params));
  this.code = errorCode;
 }

 /**
  * Construct an exception with his code.
  * @param cause exception cause
  * @param errorCode error code
  * @param params params to customise message
  */
 public SerialException(String errorCode, Throwable cause, String ... params) {
  super(getErrorLabel(BUNDLE, errorCode, params), cause);
  this.code = errorCode;
 }

 /**
  * Any failure, such as a missing key or bad format arguments, falls back to returning the code
  * itself as the message.
  */
 public static String getErrorLabel(ResourceBundle bundle, String errorCode, String ... params) {
  try {
     // Params fill the bundle message's format placeholders in order.
     return String.format(bundle.getString(errorCode), (Object[]) params);
  } catch (Exception ex) {
      return errorCode;
  }
 }

 public String getCode() {
  return this.code;
 }
}
