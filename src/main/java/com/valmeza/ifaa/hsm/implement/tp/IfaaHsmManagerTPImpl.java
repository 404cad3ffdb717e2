/*
 * Reuses every key operation of the local implementation but points it at a PKCS#11 token. The
 * properties file supplies the library, slot and PIN, SunPKCS11 is configured from them, and the
 * token's KeyStore and provider go to the parent constructor. save does nothing, because the token
 * keeps its own changes. If connecting fails, store and provider are both null, and each later
 * operation logs and fails.
 */
package com.valmeza.ifaa.hsm.implement.tp;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.common.IfaaHsmManagerLocalImpl;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/**
 * 第三方加密机实现 : 通过 Java 自带的 SunPKCS11 访问 -config 指定的 PKCS#11 加密机, 密钥在加密机内生成、保存和使用。
 * 配置文件格式 (properties) :
 * <pre>
 *   library       = PKCS#11 库路径
 *   slotListIndex = 加密机在槽位列表中的序号, 默认 0
 *   pin           = 用户 PIN
 * </pre>
 */
public class IfaaHsmManagerTPImpl extends IfaaHsmManagerLocalImpl {

    public IfaaHsmManagerTPImpl(String configPath) {
        this(openToken(configPath));
    }

    private IfaaHsmManagerTPImpl(KeyStore token) {
        // The provider comes from the token, so ciphers, signatures and key agreement run against
        // the same token that holds the keys.
        super(token, null == token ? null : token.getProvider());
    }

    private static KeyStore openToken(String configPath) {
        try {
            Properties config = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(configPath))) {
                config.load(reader);
            }
            // SK.HSM 用于 ECDH, 需要 CKA_DERIVE; ECDH 得到的共享密钥需要可导出
            Provider provider = Security.getProvider("SunPKCS11").configure("--name = IfaaHsm\n"
                    + "library = " + config.getProperty("library") + "\n"
                    + "slotListIndex = " + config.getProperty("slotListIndex", "0") + "\n"
                    + "attributes(generate, CKO_PRIVATE_KEY, CKK_EC) = { CKA_DERIVE = true }\n"
                    + "attributes(generate, CKO_SECRET_KEY, CKK_GENERIC_SECRET) = { CKA_EXTRACTABLE = true }\n");
            KeyStore token = KeyStore.getInstance("PKCS11", provider);
            // A null stream with a password logs into the token with the PIN. A config without pin
            // tries an empty one.
            token.load(null, config.getProperty("pin", "").toCharArray());
            return token;
        } catch (Exception e) {
            Common.hsmToolsLog.error("连接加密机失败, 请检查配置文件 -config " + configPath + " : " + e);
            return null;
        }
    }

    @Override
    protected void save() {
        // PKCS#11 密钥库的修改直接写入加密机
    }
}
