/*
 * Runs the HSM manager operations over a java.security KeyStore, storing each key under the alias
 * "ifaa-<keyID>-<algorithm>" so one keyID can hold an RSA pair, an EC pair and an AES master key
 * side by side. generateKey writes an entry and calls save, and checkStatus, sign and verify find
 * it again by the same alias. verifyDevice needs the AES128 entry of its keyID to exist first.
 * reencryptDevicePubKey also needs an ECC256 entry under the ifaaPrikey index. Each overriding
 * method catches its exceptions, logs them and returns null or false instead of throwing.
 */
package com.valmeza.ifaa.hsm.implement.common;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.model.json.IFAADeviceCert;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.RSA2048;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * 本地实现 : 软件加密机, 密钥保存在工作目录下的 PKCS12 密钥库文件 ifaa-hsm-local.p12 中, 按 keyID 和算法索引。
 * 逻辑只依赖 KeyStore 和生成密钥的 Provider, 第三方加密机实现 (PKCS11 KeyStore) 直接复用。
 */
public class IfaaHsmManagerLocalImpl extends IfaaHsmManager {

    public static final String KEY_STORE_FILE = "ifaa-hsm-local.p12";

    /**
     * Used both as the store password in openKeyStore and save and as each entry's protection
     * password, so a file written with another value cannot be opened and the store becomes null.
     */
    private static final char[] PASSWORD = "ifaa-hsm-local".toCharArray();

    private final KeyStore keyStore;

    private final Provider provider;

    /**
     * If opening the file fails, keyStore is null, and every later operation fails inside its own
     * catch, logs and returns null or false.
     */
    public IfaaHsmManagerLocalImpl() {
        this(openKeyStore(), new BouncyCastleProvider());
    }

    /**
     * @param keyStore 保存密钥的 KeyStore, 为 null 时所有操作都失败
     * @param provider 生成和使用私钥、对称密钥的 Provider
     */
    protected IfaaHsmManagerLocalImpl(KeyStore keyStore, Provider provider) {
        this.keyStore = keyStore;
        this.provider = provider;
    }

    /**
     * An existing file is loaded with KeyStore.getInstance(File, char[]), which detects the store
     * type. Otherwise an empty in-memory PKCS12 store is created, and the file first appears on
     * the first save.
     */
    private static KeyStore openKeyStore() {
        try {
            File file = new File(KEY_STORE_FILE);
            if (file.exists()) {
                return KeyStore.getInstance(file, PASSWORD);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            Common.hsmToolsLog.error("打开本地密钥库 " + KEY_STORE_FILE + " 失败 : " + e);
            return null;
        }
    }

    /**
     * 保存密钥库的修改
     */
    protected void save() throws Exception {
        // Rewrites the whole file with every entry each time, so each generateKey persists all
        // keys so far.
        try (OutputStream out = new FileOutputStream(KEY_STORE_FILE)) {
            keyStore.store(out, PASSWORD);
        }
    }

    @Override
    public String generateKey(String keyID, int algorithm) {
        try {
            String alias = alias(keyID, algorithm);
            if (algorithm == Common.ALGORITHM.AES128.getValue()) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
                keyGenerator.init(128);
                // setEntry replaces any entry already under the alias, so generating again for the
                // same keyID discards the previous master key.
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(keyGenerator.generateKey()),
                        new KeyStore.PasswordProtection(PASSWORD));
                save();
                // 对称密钥不导出, 返回其索引
                return alias;
            }

            // keyAlgorithm throws IllegalArgumentException for any code other than 1 or 2, and the
            // catch turns that into a logged null. Code 3 has already returned above.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm(algorithm), provider);
            if (algorithm == Common.ALGORITHM.RSA2048.getValue()) {
                keyPairGenerator.initialize(RSA2048.KEYSIZE);
            } else {
                // Only ECC256 can reach this branch, because keyAlgorithm has already rejected
                // every other non-RSA code.
                keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            }
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // 私钥条目需要证书链, 用自签名证书携带公钥
            Certificate certificate = selfSignedCertificate(keyPair, algorithm);
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), PASSWORD, new Certificate[]{certificate});
            save();
            // Returns the X.509 SubjectPublicKeyInfo in BASE64. For secp256r1 that is 91 bytes: a
            // 65-byte uncompressed point plus 26 bytes of DER.
            return CommonUtils.encryptBASE64(certificate.getPublicKey().getEncoded());
        } catch (Exception e) {
            Common.hsmToolsLog.error("生成密钥失败, keyID = " + keyID + ", algorithm = " + algorithm + " : " + e);
            return null;
        }
    }

    @Override
    public boolean checkStatus(String keyID, int algorithm) {
        try {
            // Only checks that the alias exists, not what kind of entry it holds.
            return keyStore.containsAlias(alias(keyID, algorithm));
        } catch (Exception e) {
            Common.hsmToolsLog.error("查询密钥失败, keyID = " + keyID + ", algorithm = " + algorithm + " : " + e);
            return false;
        }
    }

    @Override
    public byte[] sign(String keyID, int algorithm, byte[] data) {
        try {
            Signature signature = Signature.getInstance(signAlgorithm(algorithm), provider);
            // For a keyID that was never generated, the lookup yields null, so signing cannot
            // start and the catch returns null.
            signature.initSign((PrivateKey) keyStore.getKey(alias(keyID, algorithm), PASSWORD));
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            Common.hsmToolsLog.error("签名失败, keyID = " + keyID + ", algorithm = " + algorithm + " : " + e);
            return null;
        }
    }

    @Override
    public boolean verify(String keyID, int algorithm, byte[] sign, byte[] data) {
        try {
            // A missing alias makes getCertificate return null, and the resulting
            // NullPointerException is caught and reported as false.
            return verify(keyStore.getCertificate(alias(keyID, algorithm)).getPublicKey(), algorithm, sign, data);
        } catch (Exception e) {
            Common.hsmToolsLog.error("验签失败, keyID = " + keyID + ", algorithm = " + algorithm + " : " + e);
            return false;
        }
    }

    @Override
    public boolean verifyDevice(String keyID, String pubKey, int algorithm, byte[] sign, byte[] data) {
        try {
            // pubKey must be what reencryptDevicePubKey returned: the IV followed by the
            // ciphertext under this keyID's AES master key.
            byte[] devicePubkey = IFAADeviceCert.aes(cipher(), Cipher.DECRYPT_MODE, masterKey(keyID),
                    CommonUtils.decryptBASE64(pubKey));
            PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm(algorithm))
                    .generatePublic(new X509EncodedKeySpec(devicePubkey));
            return verify(publicKey, algorithm, sign, data);
        } catch (Exception e) {
            Common.hsmToolsLog.error("用设备公钥验签失败, keyID = " + keyID + " : " + e);
            return false;
        }
    }

    /**
     * 用 SK.HSM 和一次性公钥 key 解密设备公钥, 再用 MK.HSM 加密
     *
     * @return MK.HSM 加密的设备公钥 BASE64, 失败返回 null
     */
    @Override
    public String reencryptDevicePubKey(String keyID, String encryptedPubkeyBase64, String ifaaPrikey, String key) {
        try {
            // ECDH between the ECC256 private key stored under index ifaaPrikey and the sender's
            // one-time public key. The raw P-256 secret is 32 bytes, so the transport key is used
            // as AES-256.
            Key transportKey = IFAADeviceCert.sharedKey(KeyAgreement.getInstance("ECDH", provider),
                    keyStore.getKey(alias(ifaaPrikey, Common.ALGORITHM.ECC256.getValue()), PASSWORD), key);
            byte[] devicePubkey = IFAADeviceCert.aes(cipher(), Cipher.DECRYPT_MODE, transportKey,
                    CommonUtils.decryptBASE64(encryptedPubkeyBase64));
            // The output is re-encrypted under keyID's master key in the same IV-prefixed layout,
            // which is the form verifyDevice accepts as pubKey.
            return CommonUtils.encryptBASE64(
                    IFAADeviceCert.aes(cipher(), Cipher.ENCRYPT_MODE, masterKey(keyID), devicePubkey));
        } catch (Exception e) {
            Common.hsmToolsLog.error("转加密设备公钥失败, keyID = " + keyID + " : " + e);
            return null;
        }
    }

    private static String alias(String keyID, int algorithm) {
        // For example, keyID "1" with algorithm 2 gives "ifaa-1-2".
        return "ifaa-" + keyID + "-" + algorithm;
    }

    private static String keyAlgorithm(int algorithm) {
        if (algorithm == Common.ALGORITHM.RSA2048.getValue()) {
            return RSA2048.KEY_ALGORITHM;
        } else if (algorithm == Common.ALGORITHM.ECC256.getValue()) {
            return "EC";
        }
        throw new IllegalArgumentException("不支持的算法 : " + algorithm);
    }

    private static String signAlgorithm(int algorithm) {
        // For example, 1 gives "SHA256withRSA" and 2 gives "SHA256withECDSA". Code 3 reaches the
        // throw in keyAlgorithm.
        return "SHA256with" + ("EC".equals(keyAlgorithm(algorithm)) ? "ECDSA" : "RSA");
    }

    private static boolean verify(PublicKey publicKey, int algorithm, byte[] sign, byte[] data)
            throws GeneralSecurityException {
        // Uses the default providers rather than this.provider, so verification runs in software
        // even when the keys sit in a PKCS#11 token.
        Signature signature = Signature.getInstance(signAlgorithm(algorithm));
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }

    private Cipher cipher() throws GeneralSecurityException {
        // Created with this.provider so that a master key taken from the store, possibly a token
        // key, is accepted by init.
        return Cipher.getInstance(IFAADeviceCert.AES_TRANSFORMATION, provider);
    }

    private Key masterKey(String keyID) throws GeneralSecurityException {
        return keyStore.getKey(alias(keyID, Common.ALGORITHM.AES128.getValue()), PASSWORD);
    }

    private Certificate selfSignedCertificate(KeyPair keyPair, int algorithm) throws Exception {
        X500Name name = new X500Name("CN=IFAA HSM");
        Date notBefore = new Date();
        // 100 × 365 × 24 × 3600 × 1000 = 3,153,600,000,000 ms. The 100L keeps the product in long,
        // because int arithmetic would overflow past 2,147,483,647.
        Date notAfter = new Date(notBefore.getTime() + 100L * 365 * 24 * 3600 * 1000);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(notBefore.getTime()), notBefore, notAfter, name, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder(signAlgorithm(algorithm)).setProvider(provider).build(keyPair.getPrivate())));
    }
}
