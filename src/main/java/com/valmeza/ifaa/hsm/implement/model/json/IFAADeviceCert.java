package com.valmeza.ifaa.hsm.implement.model.json;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.utils.CommonUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;

/**
 * 设备公钥的传输加密: 发送方用一次性 EC 密钥对 (otpk) 和 PK.HSM 做 ECDH, 共享密钥作为 AES 密钥加密设备公钥;
 * 加密机用 SK.HSM 和 otpk 做 ECDH 得到同一密钥解密。
 */
public class IFAADeviceCert {

    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 测试用一次性 EC 私钥 (secp256r1, PKCS#8), 对应的公钥 otpk 见 VerifyDeviceCheckArgs
     */
    private static final String ONE_TIME_PRIVATE_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg9Ousp/h4Av1QCDTn8oJP7hbBPLtCyeGLAwrpkY/yKmOhRANCAASXD9PoCjRF36wej85odEV1EMtAaSdXLMQvkZCJ1+7ORG+HGCejgMzdBG+4f3flTa+iZtTKjaEmjj98bY8qlCnU";

    /**
     * 用 PK.HSM 加密设备公钥
     *
     * @param pkHsmBase64        PK.HSM, X.509 公钥 BASE64
     * @param devicePubkeyBase64 设备公钥, X.509 公钥 BASE64
     * @return 加密后的设备公钥, 失败返回 null
     */
    public static byte[] getEncryptPubkey(String pkHsmBase64, String devicePubkeyBase64) {
        try {
            PrivateKey oneTimeKey = KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(CommonUtils.decryptBASE64(ONE_TIME_PRIVATE_KEY)));
            Key key = sharedKey(KeyAgreement.getInstance("ECDH"), oneTimeKey, pkHsmBase64);
            return aes(Cipher.getInstance(AES_TRANSFORMATION), Cipher.ENCRYPT_MODE, key,
                    CommonUtils.decryptBASE64(devicePubkeyBase64));
        } catch (Exception e) {
            Common.hsmToolsLog.error("用 PK.HSM 加密设备公钥失败 : " + e);
            return null;
        }
    }

    /**
     * ECDH 共享密钥, 作为 AES 密钥
     *
     * @param agreement       ECDH KeyAgreement
     * @param privateKey      己方 EC 私钥
     * @param publicKeyBase64 对方 EC 公钥, X.509 BASE64
     */
    public static Key sharedKey(KeyAgreement agreement, Key privateKey, String publicKeyBase64)
            throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(CommonUtils.decryptBASE64(publicKeyBase64)));
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return new SecretKeySpec(agreement.generateSecret(), "AES");
    }

    /**
     * AES/CBC/PKCS5Padding, 加密时随机 IV 放在密文前, 解密时从密文前取 IV
     */
    public static byte[] aes(Cipher cipher, int mode, Key key, byte[] data) throws GeneralSecurityException {
        if (Cipher.ENCRYPT_MODE == mode) {
            cipher.init(mode, key);
            return Arrays.concatenate(cipher.getIV(), cipher.doFinal(data));
        }
        cipher.init(mode, key, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
