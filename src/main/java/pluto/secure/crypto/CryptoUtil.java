package pluto.secure.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pluto.config.eMsSystem;

/**
 * Stored addresses are AES/ECB/PKCS5Padding cipher texts in BASE64, encrypted with the UTF-8 bytes
 * of the member.info.encrypt.key setting (16, 24 or 32 bytes) as the key.
 */
public class CryptoUtil
{
  /**
   * Throws when value is not such a cipher text.
   */
  public static String deEmailAddr(String value) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("member.info.encrypt.key").getBytes(StandardCharsets.UTF_8), "AES"));
    return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), StandardCharsets.UTF_8);
  }
}
