package com.tibco.tibrv;

/**
 * Class {@code TibrvSdContext} holds the settings used to connect to a secure daemon.
 */
public final class TibrvSdContext
{
  /**
   * Any certificate is acceptable.
   */
  public static final String TIBRV_SECURE_DAEMON_ANY_CERT = null;
  
  /**
   * Any name is acceptable.
   */
  public static final String TIBRV_SECURE_DAEMON_ANY_NAME = null;
  
  /**
   * Sets the daemon certificate and name that will be used to verify
   * that certificate when connecting to a secure daemon.
   * @param daemon_cert Daemon certificate.
   * @param daemon_name The daemon's certificate name, may be {@code null}.
   * @throws TibrvException
   */
  public static void setDaemonCert(String daemon_cert, String daemon_name)
    throws TibrvException
  {
    // Both arguments may be null, meaning any certificate or any name as the constants above
    // express. Each is passed with length -1 when its encoding is null.
    byte [] daemon_cert_bytes = Tibrv.encodeString(daemon_cert);
    byte [] daemon_name_bytes = Tibrv.encodeString(daemon_name);
    
    tibrvSecureDaemon_SetDaemonCert(daemon_cert_bytes,
                                    (daemon_cert_bytes != null) ? daemon_cert_bytes.length : -1,
                                    daemon_name_bytes,
                                    (daemon_name_bytes != null) ? daemon_name_bytes.length : -1);
  }

  /**
   * Sets the certificate and private key that will be sent to establish
   * an authenticated connection to a secure daemon.
   * @param user_cert Certificate.
   * @param private_key Private key associated with the certificate.
   * @throws TibrvException
   */
  public static void setUserCertWithKey(String user_cert, String private_key)
    throws TibrvException
  {
    // Both values are required. The -1 lengths apply only if encodeString returns null for
    // non-null input.
    if (user_cert == null || private_key == null)
      throw new IllegalArgumentException("Null parameter");
    
    byte [] user_cert_bytes = Tibrv.encodeString(user_cert);
    byte [] private_key_bytes = Tibrv.encodeString(private_key);
    
    tibrvSecureDaemon_SetUserCertWithKey(user_cert_bytes,
                                         (user_cert_bytes!=null) ? user_cert_bytes.length : -1, 
                                         private_key_bytes,
                                         (private_key_bytes != null) ? private_key_bytes.length : -1);
  }
  
  /**
   * Set the certificate and private key that will be sent to establish
   * an authenticated connection to a secure daemon.
   * The certificate is given in binary format.
   * @param user_cert Certificate in binary format.
   * @param private_key Private key associated with the certificate.
   * @throws TibrvException
   */
  public static void setUserCertWithKeyBin(byte [] user_cert, String private_key)
    throws TibrvException
  {
    if (user_cert == null || private_key == null)
      throw new IllegalArgumentException("Null parameter");
    
    // The binary certificate is passed as given, without encoding. A zero-length array reaches
    // native code with length 0. Only the key is string-encoded.
    byte [] private_key_bytes = Tibrv.encodeString(private_key);
    
    tibrvSecureDaemon_SetUserCertWithKeyBin(user_cert,
                                            (user_cert!=null) ? user_cert.length : -1, 
                                            private_key_bytes,
                                            (private_key_bytes != null) ? private_key_bytes.length : -1);
  }

  /**
   * Sets the user name and password used for login to a secure daemon.
   * @param user_name the user name
   * @param password the password
   * @throws TibrvException
   */
  public static void setUserNameWithPassword(String user_name, String password)
    throws TibrvException
  {
    // Both values are required before either is encoded.
    if (user_name == null || password == null)
      throw new IllegalArgumentException("Null parameter");
    
    byte [] user_name_bytes = Tibrv.encodeString(user_name);
    byte [] password_bytes = Tibrv.encodeString(password);
    
    tibrvSecureDaemon_SetUserNameWithPassword(user_name_bytes,
                                              (user_name_bytes != null) ? user_name_bytes.length : -1,
                                              password_bytes,
                                              (password_bytes != null) ? password_bytes.length : -1);
  }

  /**
   * These settings are static, with no instance state held on the Java side. Each setter goes
   * straight to native code.
   */
  private static native void tibrvSecureDaemon_SetDaemonCert(byte [] daemon_cert, int daemon_cert_len,
                                                             byte [] daemon_name, int daemon_name_len)
    throws TibrvException;
  private static native void tibrvSecureDaemon_SetUserCertWithKey(byte [] user_cert, int user_cert_len,
                                                                  byte [] private_key, int private_key_len)
    throws TibrvException;
  private static native void tibrvSecureDaemon_SetUserCertWithKeyBin(byte [] user_cert, int user_cert_len,
                                                                     byte [] private_key, int private_key_len)
    throws TibrvException;
  private static native void tibrvSecureDaemon_SetUserNameWithPassword(byte [] user_name, int user_name_len,
                                                                       byte [] password, int password_len)
    throws TibrvException;
}
