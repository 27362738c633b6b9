package obnonex.properties;

import obnonex.Messages;
import obnonex.org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import obnonex.org.jasypt.encryption.pbe.config.SimplePBEConfig;
import obnonex.org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.safezone.Logger;

/**
 * <p>Simple decrypt functionality, to be able to deal with
 * passwords in the properties file.</p>
 * <p>Decrypting is not done by this class, but by jasypt's StandardPBEStringEncryptor.</p>
 * <p>This class just takes care of the encryption seed and cryptography algorithm
 * currently in use.</p>
 * <p>If either encryption seed or algorithm are changed, values encrypted with the
 * previous ones can no longer be decrypted.</p>
 */
public final class Encryption {

    private static final String MASKED_ENCRYPTED_TEXT =
            "ENC(********)";
    private static final String ENCRYPTION_ALGORITHM = "PBEWITHMD5ANDDES";
    private static final String ENCRYPTION_SEED =
            "IDgHW{Olqf[B\\{Ip%9y#k&yFm?wOgLndeH+B\\xcA5".substring(15, 26);

    private Encryption(){}

    public static String maskEncryptedText(String presumablyEncryptedText)
    {
        return PropertyValueEncryptionUtils.isEncryptedValue(presumablyEncryptedText) ?
                MASKED_ENCRYPTED_TEXT :
                presumablyEncryptedText;
    }

    /**
     * <p>Decrypt a string</p>
     *
     * <p>If an encrypted string is detected (ENC(...)), the wrapper is removed and the
     * inner value is decrypted without needing a password. Otherwise the value is
     * decrypted as it is.</p>
     *
     * <p>This call does not throw: if decryption fails, the value (without the
     * ENC(...) wrapper, if it had one) is returned unchanged.</p>
     *
     * @param source either an encrypted or not encrypted string value
     * @return the decrypted string, or the value unchanged if it could not be decrypted
     */
    public static String decrypt(final String source) {

        String stringToDecrypt =  source;

        try
        {
            if (PropertyValueEncryptionUtils.isEncryptedValue(source))
            {
                stringToDecrypt = source.trim().substring("ENC(".length(), source.trim().length() - 1);
            }
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(stringToDecrypt);
        } catch (Throwable e) {
            logException(e);
            return stringToDecrypt;
        }
    }

    static SimplePBEConfig makeConfig() {
        SimplePBEConfig config = new SimplePBEConfig();
        config.setAlgorithm(ENCRYPTION_ALGORITHM);
        config.setPassword(ENCRYPTION_SEED);
        return config;
    }

    private static void logException(Throwable e){
        Logger logger=Logger.getInstance();
        if (e instanceof EncryptionOperationNotPossibleException)
        {
            logger.debug(
                    "Encryption operation is not possible. (Bad input or parameters)");
        } else {
            logger.debug(Messages.encryptionOperationFailed(
                    e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
        }
    }
}
