package com.zaldavex.vps.http;

/**
 * A throwable that represents an HTTP protocol violation.
 */

public class HttpException extends Exception {

  /** 
   * Creates an HttpException.
   */
  public HttpException() {
    super();
  }

  /**
   * Constructor with a String parameter.
   *
   * @param s the detail message
   */
  public HttpException(String s) {
    super(s);
  }
}
