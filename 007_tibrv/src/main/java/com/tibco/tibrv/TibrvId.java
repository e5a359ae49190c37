/*
 * Fixed product-identification constants: a printable banner, plus the release number as one
 * dotted string and as separate numeric parts.
 */
package com.tibco.tibrv;

/**
 * Product information constants.
 */
public class TibrvId
{
  /**
   * Starts and ends with a newline so it prints as a separate block.
   */
  public static final String banner =
                           "\n" +
                           "TIB/Rendezvous Java API\n" +
                           "Copyright (C) 2022 by TIBCO Software Inc.\n" +
                           "All Rights Reserved. Confidential & Proprietary.\n" +
                           "\n" +
                           "Version 8.6.0 V4 04/20/22 15:48:10\n";
  /**
   * Holds only the major, minor and update parts; build is kept separately below.
   */
  public static final String version = "8.6.0";
  public static final String copyright_years = "2022";

  public static final int build         = 4;
  public static final int version_major = 8;
  public static final int version_minor = 6;
  public static final int version_update = 0;
}
