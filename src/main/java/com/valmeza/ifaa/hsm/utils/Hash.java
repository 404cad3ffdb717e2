package com.valmeza.ifaa.hsm.utils;

import com.valmeza.ifaa.hsm.implement.Common;

import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * 摘要计算
 */
public class Hash {

    /**
     * 计算 SHA-256 摘要, 并按 PKCS#1 签名的要求编码为 DER DigestInfo, 可直接用 NONEwithRSA 签名
     *
     * @param data 原始数据
     * @return DigestInfo 的 BASE64 字符串, 失败返回 null
     */
    public static String getSignSha256(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            DigestInfo digestInfo = new DigestInfo(
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash);
            return CommonUtils.encryptBASE64(digestInfo.getEncoded());
        } catch (Exception e) {
            Common.hsmToolsLog.error("计算 SHA-256 摘要失败 : " + e);
            return null;
        }
    }
}
