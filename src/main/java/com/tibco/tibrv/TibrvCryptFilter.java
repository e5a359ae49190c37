package com.tibco.tibrv;

/**
 *
 * <p>This is a interface allows customized encryption/decryption filter.
 * The purpose of implementing this interface is to
 * create user-defined encryption/decryption on the contents of TibrvEncrypted.
 *
 * <p>TibrvCryptFilter's encrypt/decrypt methods accept and return byte arrays.
 *
 * @see TibrvEncrypted
 */
public interface TibrvCryptFilter
{
    /**
     * Encryption method to be implemented.
     * @param contents the content to be encrypted
     * @return the encrypted contents
     */
    public byte[] encrypt(byte[] contents);
    /**
     * Decryption method to be implemented.
     * @param contents the content to be decrypted
     * @return the decrypted contents
     */
    public byte[] decrypt(byte[] contents);
}
