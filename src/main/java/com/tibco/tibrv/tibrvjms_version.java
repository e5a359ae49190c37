package com.tibco.tibrv;

/**
 *  Prints the TIBCO Rendezvous via JMS transport version banner.
 */
public class tibrvjms_version
{
  /**
   * Never instantiated; main alone prints the banner.
   */
  private
  tibrvjms_version()
  {
  }
  
  public static void
  main( String[] args )
  {
    System.out.println( tibrvjms_id.banner );
  }
}
