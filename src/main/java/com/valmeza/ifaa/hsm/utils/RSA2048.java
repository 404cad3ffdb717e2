/*
 * Builds, parses and repacks RSA keys, and creates and checks raw RSA signatures using the Bouncy
 * Castle provider. Keys move between the methods as Base64 or hex strings of their X.509 (public)
 * or PKCS#8 (private) encodings. The parsing methods turn these strings into key objects. The IFAA
 * and dongle methods split a public key into its modulus and exponent and lay them out as flat
 * byte arrays. Signing and verifying default to NONEwithRSA, so they work on a digest the caller
 * has already computed. Each method that catches exceptions reports failure by returning null or
 * false instead of throwing.
 */
package com.valmeza.ifaa.hsm.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSA2048 {
  /**
   * 非对称加密及密钥管理算法
   */
  public static final String KEY_ALGORITHM = "RSA";
  /**
   * 密钥长度
   */
  public static final int KEYSIZE = 2048;
  /**
   * 签名算法
   */
  public static final String SIGNATURE_ALGORITHM = "NONEwithRSA";

  /**
   * 生成密钥对(公钥和私钥)
   *
   * @return 密钥对，失败时为 null
   */
  public static KeyPair generateKeyPair() {
    // Starts as null so that any failure caught below makes the method return null rather than a
    // key pair.
    KeyPair keyPair = null;
    try {
      // Adding the provider again is harmless: Security.addProvider returns -1 and changes nothing
      // once a provider of that name is installed. The generator below is looked up by name only.
      Security.addProvider(new BouncyCastleProvider());
      KeyPairGenerator keyPairGen = KeyPairGenerator
          .getInstance(KEY_ALGORITHM);
      // With KEYSIZE 2048 the modulus is 256 bytes, which is the size getIfaaPubKey starts from.
      keyPairGen.initialize(KEYSIZE);
      keyPair = keyPairGen.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      // 其他异常同样返回 null
    }
    return keyPair;
  }

  /**
   * 获取BASE64格式的公钥
   *
   * @param keyPair
   * @return String
   */
  public static String getPublicKey(KeyPair keyPair) {
    Security.addProvider(new BouncyCastleProvider());
    // The cast requires an RSA pair. getEncoded gives the X.509 form that getPublicKey(byte[])
    // parses back.
    RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
    String resPublicKeyBase64 = CommonUtils.encryptBASE64(publicKey
        .getEncoded());
    return resPublicKeyBase64;
  }

  /**
   * 获取公钥
   * @param	publicKeyBase64 公钥BASE64格式字符串
   * @return RSAPublicKey public key
   */
  public static RSAPublicKey getPublicKeyB64(String publicKeyBase64) {
    // A string that does not decode to an X.509 key makes the parse below return null.
    byte[] publicKeyBytes = CommonUtils.decryptBASE64(publicKeyBase64);
    return getPublicKey(publicKeyBytes);
  }

  /**
   * 获取公钥
   * @param	publicKeyHex 公钥hex格式字符串
   * @return RSAPublicKey public key
   */
  public static RSAPublicKey getPublicKeyHex(String publicKeyHex) {
    // Same path as the Base64 variant, but the DER bytes arrive as hex text.
    byte[] publicKeyBytes = HexUtil.decodeHex(publicKeyHex.toCharArray());
    return getPublicKey(publicKeyBytes);
  }

  /**
   * 获取公钥
   * @param publicKeyBytes 公钥数据格式
   * @return RSAPublicKey public key
   */
  public static RSAPublicKey getPublicKey(byte[] publicKeyBytes) {
    // Expects DER SubjectPublicKeyInfo bytes, such as the Base64-decoded output of
    // getPublicKey(KeyPair).
    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
    KeyFactory keyFactory;
    RSAPublicKey publicKey = null;
    try {
      Security.addProvider(new BouncyCastleProvider());
      keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
      publicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      // 其他异常同样返回 null
    }
    return publicKey;
  }

  /**
   * Builds a key directly from raw big-endian modulus and exponent bytes, the inverse of what
   * getIfaaPubKey stores.
   */
  public static RSAPublicKey getPublicKey(byte[] modulusBuffer, byte[] publicExponentBuffer) {
    Security.addProvider(new BouncyCastleProvider());
    // The IFAA layout holds unsigned magnitudes, so both are read as positive numbers.
    BigInteger modulus = new BigInteger(1, modulusBuffer);
    // A buffer with or without the extra leading 0x00 from toByteArray therefore gives the same
    // number.
    BigInteger publicExponent = new BigInteger(1, publicExponentBuffer);
    RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus,
        publicExponent);
    KeyFactory keyFact;
    RSAPublicKey publicKey = null;
    try {
      keyFact = KeyFactory.getInstance(KEY_ALGORITHM);
      publicKey = (RSAPublicKey) keyFact
          .generatePublic(rsaPublicKeySpec);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      // 其他异常同样返回 null
    }
    return publicKey;
  }

  /**
   * 获取BASE64格式的私钥
   *
   * @param keyPair
   * @return String
   */
  public static String getPrivateKey(KeyPair keyPair) {
    Security.addProvider(new BouncyCastleProvider());
    // getEncoded gives the PKCS#8 form that sign() expects after Base64 decoding.
    RSAPrivateKey privatekey = (RSAPrivateKey) keyPair.getPrivate();
    String resPrivateKeyBase64 = CommonUtils.encryptBASE64(privatekey
        .getEncoded());
    return resPrivateKeyBase64;
  }

  /**
   * 计算签名
   *
   * @param hashBase64       摘要（原始数据做HASH运算获得的摘要）
   * @param privateKeyBase64 私钥
   * @return byte[]
   */
  public static byte[] sign(String hashBase64,
      String privateKeyBase64) {
    // The key must be the Base64 PKCS#8 string produced by getPrivateKey.
    byte[] privateKeyBytes = CommonUtils.decryptBASE64(privateKeyBase64);
    byte[] hashBuffer = CommonUtils.decryptBASE64(hashBase64);
    PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(
        privateKeyBytes);
    byte[] signatureRes = null;
    try {
      Security.addProvider(new BouncyCastleProvider());
      // Passing a provider instance explicitly makes this lookup use Bouncy Castle whatever the
      // registered provider order.
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM,
          new BouncyCastleProvider());
      PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
      // NONEwithRSA pads the given bytes with PKCS#1 v1.5 without hashing them, so hashBuffer must
      // already be the digest. Input too long for the 256-byte block makes signing fail, and null
      // is returned.
      Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM,
          new BouncyCastleProvider());
      signature.initSign(privateK);
      signature.update(hashBuffer);
      signatureRes = signature.sign();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      // 其他异常同样返回 null
    }
    return signatureRes;
  }

  /**
   * 校验签名
   *
   * @param signatureBase64 签名值BASE64格式
   * @param hashBase64      摘要（原始数据做HASH运算获得的摘要）
   * @param publicKeyBase64 公钥BASE64格式
   * @return boolean
   */
  public static boolean verify(String signatureBase64,
      String hashBase64, String publicKeyBase64) {
    byte[] hashBuffer = CommonUtils.decryptBASE64(hashBase64);
    // A null algorithm selects NONEwithRSA, so the decoded digest is checked directly against the
    // signature.
    return verify(signatureBase64, hashBuffer, publicKeyBase64, null);
  }

  /**
   * The string must parse as an X.509 RSA key; otherwise getPublicKeyB64 returns null and the next
   * lines throw NullPointerException.
   */
  public static byte[] getIfaaPubKeyB64(String rsaPubKeyBase64) {
    Security.addProvider(new BouncyCastleProvider());

    RSAPublicKey publicKey = getPublicKeyB64(rsaPubKeyBase64);
    // toByteArray is two's complement, so a 2048-bit modulus with its top bit set comes back as
    // 257 bytes beginning with 0x00.
    byte[] modulusBuffer = publicKey.getModulus().toByteArray();
    byte[] publicExponentBuffer = publicKey.getPublicExponent().toByteArray();

    return getIfaaPubKey(modulusBuffer, publicExponentBuffer);
  }

  public static byte[] getIfaaPubKeyHex(String rsaPubKeyHex) {
    RSAPublicKey publicKey = getPublicKeyHex(rsaPubKeyHex);
    byte[] modulusBuffer = publicKey.getModulus().toByteArray();
    byte[] publicExponentBuffer = publicKey.getPublicExponent().toByteArray();

    return getIfaaPubKey(modulusBuffer, publicExponentBuffer);
  }

  /**
   * Output layout: a length field from intToByteArray, the modulus magnitude, another length
   * field, then the exponent magnitude.
   */
  public static byte[] getIfaaPubKey(byte[] modulusBuffer,
      byte[] publicExponentBuffer) {
    // These starting sizes are always overwritten by the branches below.
    int modulusBufferLen = 256;
    int publicExponentBufferLen = 3;
    //计算原始公钥真正大小（byte数组有可能多补0）
    if (modulusBuffer[0] == 0) {
      modulusBufferLen = modulusBuffer.length - 1;
    } else {
      modulusBufferLen = modulusBuffer.length;
    }
    if (publicExponentBuffer[0] == 0) {
      publicExponentBufferLen = publicExponentBuffer.length - 1;
    } else {
      publicExponentBufferLen = publicExponentBuffer.length;
    }
    // The 8 covers the two length fields, sized here as four bytes each. With the example sizes
    // the total is 8 + 256 + 3 = 267 bytes.
    int publicKeyLen = 8 + modulusBufferLen + publicExponentBufferLen; //公钥总长度

    ByteBuffer byteBuffer = ByteBuffer.allocate(publicKeyLen);
    byteBuffer.put(CommonUtils.intToByteArray(modulusBufferLen));
    // The offset, full length minus kept length, skips a stripped sign byte so only the trailing
    // magnitude bytes are copied.
    byteBuffer.put(modulusBuffer, modulusBuffer.length - modulusBufferLen,
        modulusBufferLen);
    byteBuffer.put(CommonUtils.intToByteArray(publicExponentBufferLen));
    byteBuffer.put(publicExponentBuffer, publicExponentBuffer.length
        - publicExponentBufferLen, publicExponentBufferLen);
    // The buffer is filled exactly, so its whole backing array is returned.
    return byteBuffer.array();
  }

  /**
   * 校验签名
   *
   * @param signatureBase64  签名值
   * @param data             数据
   * @param publicKeyBase64  公钥
   * @param signatureALG     签名算法
   * @return boolean
   */
  public static boolean verify(String signatureBase64,
      byte[] data, String publicKeyBase64, String signatureALG) {
    // Stays false if decoding, key parsing or verification throws.
    boolean isVerify = false;
    byte[] signatureBytes = CommonUtils.decryptBASE64(signatureBase64);
    byte[] publicKeyBytes = CommonUtils.decryptBASE64(publicKeyBase64);
    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
    try {
      Security.addProvider(new BouncyCastleProvider());
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM,
          new BouncyCastleProvider());
      PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
      Signature signature;
      // Null selects NONEwithRSA, where data must be the digest itself. A hashing algorithm name
      // such as SHA256withRSA lets data be the original message.
      if (null == signatureALG) {
        signature = Signature.getInstance(SIGNATURE_ALGORITHM,
            new BouncyCastleProvider());
      } else {
        signature = Signature.getInstance(signatureALG,
            new BouncyCastleProvider());
      }
      signature.initVerify(publicKey);
      signature.update(data);
      // A well-formed but non-matching signature returns false here. Malformed signature bytes may
      // throw instead and reach the catch blocks, which also leave false.
      isVerify = signature.verify(signatureBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      // 其他异常同样视为校验失败
    }
    return isVerify;
  }

  /**
   * Lays out the fixed prefix, then the exponent, then the modulus, all as toByteArray returns
   * them. Unlike getIfaaPubKey, any leading 0x00 sign byte is kept.
   */
  public static byte[] getDonglePK(String rsaPubKeyBase64) {
    RSAPublicKey publicKey = getPublicKeyB64(rsaPubKeyBase64);
    byte[] modulusBuffer = publicKey.getModulus().toByteArray();
    byte[] publicExponentBuffer = publicKey.getPublicExponent().toByteArray();

    String dongleRSAPKStr1 = "00080000";
    String dongleRSAPKStr2 = CommonUtils.byte2HexStr(publicExponentBuffer);
    String dongleRSAPKStr3 = CommonUtils.byte2HexStr(modulusBuffer);
    String dongleRSAPKStr = dongleRSAPKStr1 + dongleRSAPKStr2 + dongleRSAPKStr3;

    // The joined hex text is turned back into bytes and copied into a buffer of exactly that
    // length, whose backing array is returned.
    byte[] dongleRSAPK = CommonUtils.hexStr2Bytes(dongleRSAPKStr);
    ByteBuffer byteBuffer = ByteBuffer.allocate(dongleRSAPK.length);
    byteBuffer.put(dongleRSAPK);

    return byteBuffer.array();
  }
}
