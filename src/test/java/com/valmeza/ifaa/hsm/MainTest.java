/*
 * Runs the command-line entry point in-process against the local target and checks printed text,
 * written files and byte layouts. A class-level setup deletes the key store file and runs a
 * domain-mode init under index 1, writing local-init0.json. The sign, verify, verifyServerCert,
 * verifyDeviceCheck and verifyAntDevicePk tests reuse that file. Other tests use their own indices
 * 2 to 5, so they do not depend on each other's order while sharing one store file. Output is
 * captured by swapping System.out and System.err for one buffer.
 */
package com.valmeza.ifaa.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeza.ifaa.hsm.implement.common.IfaaHsmManagerLocalImpl;
import com.valmeza.ifaa.hsm.implement.model.json.IFAADeviceCert;
import com.valmeza.ifaa.hsm.implement.model.json.InitResult;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.RSA2048;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every command on the local target, run through Main as the jar runs it. Tests run in target/.
 */
public class MainTest {

    /** Public half of the one-time key that IFAADeviceCert encrypts with, as VerifyDeviceCheckArgs passes it. */
    static final String OTPK = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElw/T6Ao0Rd+sHo/OaHRFdRDLQGknVyzEL5GQidfuzkRvhxgno4DM3QRvuH935U2vombUyo2hJo4/fG2PKpQp1A==";

    @BeforeAll
    static void freshKeyStoreWithDomainKeys() throws Exception {
        // Deleting first makes index 1 unused, since init refuses a keyID that already exists.
        Files.deleteIfExists(Paths.get(IfaaHsmManagerLocalImpl.KEY_STORE_FILE));
        run("init", "-t", "local", "-k", "1", "-model", "0", "-o", "local-init0.json");
    }

    /** Runs the command and returns what it printed and logged. */
    public static String run(String... args) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Autoflush, with the same stream for both out and err, so everything lands in one buffer
        // in the order it was written.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static InitResult initResult(String path) throws Exception {
        return InitResult.fromJson(Files.readString(Paths.get(path)));
    }

    @Test
    void helpPrintsTheCommandsHelp() throws Exception {
        assertTrue(run("help", "init").contains("设备初始化"));
        assertTrue(run("help", "verifyAntDevicePk").contains("蚂蚁传递过来的公钥是否可以正常的验签设备"));
    }

    @Test
    void domainInitMakesStatusInitializedAndRefusesAUsedKeyID() throws Exception {
        assertTrue(run("status", "-t", "local", "-k", "2", "-model", "0").contains("加密机状态 : UNINITIALIZED"));

        run("init", "-t", "local", "-k", "2", "-model", "0", "-o", "local-init2.json");
        InitResult result = initResult("local-init2.json");
        assertEquals("2", result.getKeyHSM().getId());
        // 91 bytes is the X.509 encoding of a P-256 key, which shows that PK.HSM is the ECC256
        // key.
        assertEquals(91, CommonUtils.decryptBASE64(result.getKeyHSM().getPk()).length);
        // 267 bytes = 4-byte nLen + 256-byte modulus + 4-byte eLen + 3-byte exponent, the ifaa
        // layout also checked at 893.
        assertEquals(8 + 256 + 3, CommonUtils.decryptBASE64(result.getKeyBank().getPk()).length);
        assertTrue(run("status", "-t", "local", "-k", "2", "-model", "0").contains("加密机状态 : INITIALIZED"));

        String again = run("init", "-t", "local", "-k", "2", "-model", "0", "-o", "local-again.json");
        assertTrue(again.contains("已经存在"));
        // The refusal happens before any output file is written.
        assertFalse(Files.exists(Paths.get("local-again.json")));
    }

    @Test
    void mixedInitExportsOnlyTheBankKeyInHex() throws Exception {
        assertTrue(run("status", "-t", "local", "-k", "3", "-model", "1").contains("加密机状态 : UNINITIALIZED"));
        run("init", "-t", "local", "-k", "3", "-model", "1", "-o", "local-init3.json");
        InitResult result = initResult("local-init3.json");
        assertEquals(null, result.getKeyHSM().getPk());
        // "00000100" is nLen = 256 in big-endian hex, which shows PK.BANK is exported as an
        // ifaa-format key in hex.
        assertTrue(result.getKeyBank().getPk().startsWith("00000100"));
        assertTrue(run("status", "-t", "local", "-k", "3", "-model", "1").contains("加密机状态 : INITIALIZED"));
        // a mixed-mode index holds SK.BANK alone, so in domain mode it is partly used
        assertTrue(run("status", "-t", "local", "-k", "3", "-model", "0").contains("加密机状态 : CHECK_STATUS_ERROR"));
    }

    @Test
    void signWritesASignatureOfPkHsm() throws Exception {
        // Signs "hello world" with the ECC256 key of index 1. The check below verifies it with
        // PK.HSM from local-init0.json.
        run("sign", "-t", "local", "-k", "1", "-algorithm", "2", "-o", "local-sign2");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                CommonUtils.decryptBASE64(initResult("local-init0.json").getKeyHSM().getPk()))));
        signature.update("hello world".getBytes());
        assertTrue(signature.verify(CommonUtils.decryptBASE64(Files.readString(Paths.get("local-sign2")))));

        assertTrue(run("sign", "-t", "local", "-k", "1", "-algorithm", "1").contains("签名操作成功"));
        // Index 9 was never initialised, so the key lookup fails.
        assertTrue(run("sign", "-t", "local", "-k", "9", "-algorithm", "1").contains("签名操作失败"));
    }

    @Test
    void verifySucceedsForBothAlgorithms() throws Exception {
        assertTrue(run("verify", "-t", "local", "-k", "1", "-algorithm", "1").contains("验签测试 成功"));
        assertTrue(run("verify", "-t", "local", "-k", "1", "-algorithm", "2").contains("验签测试 成功"));
    }

    @Test
    void pubkey2ifaaFormatGivesOneLayoutForEveryFormat() throws Exception {
        RSAPublicKey key = newRsaPublicKey();
        byte[] n = key.getModulus().toByteArray();
        // toByteArray prepends a zero byte when the top bit is set. Dropping those two hex digits
        // leaves the 256-byte modulus as 512 hex characters.
        String nHex = CommonUtils.byte2HexStr(n).substring(n[0] == 0 ? 2 : 0);

        String fromN = lastLine(run("pubkey2ifaaFormat", "-format", "n", "-pubkey", nHex));
        String fromHex = lastLine(run("pubkey2ifaaFormat", "-format", "hex", "-pubkey", CommonUtils.byte2HexStr(key.getEncoded())));
        String fromB64 = lastLine(run("pubkey2ifaaFormat", "-format", "b64", "-pubkey", CommonUtils.encryptBASE64(key.getEncoded())));
        // 00000100 is the modulus length 256, then the modulus, then 00000003 as the exponent
        // length and 010001 as 65537.
        assertEquals("ifaa pubkey is  : 00000100" + nHex + "00000003010001", fromN);
        assertEquals(fromN, fromHex);
        assertEquals(fromN, fromB64);
    }

    @Test
    void donglePKIsThePrefixThenExponentThenModulus() throws Exception {
        RSAPublicKey key = newRsaPublicKey();
        byte[] n = key.getModulus().toByteArray();
        // The expected value is a fixed 4-byte prefix, the 3-byte exponent, then n exactly as
        // toByteArray gives it, including any leading zero byte.
        byte[] expected = ByteBuffer.allocate(4 + 3 + n.length).putInt(0x00080000).put(new byte[]{1, 0, 1}).put(n).array();
        assertArrayEquals(expected, RSA2048.getDonglePK(CommonUtils.encryptBASE64(key.getEncoded())));
    }

    @Test
    void jointServerCertPutsCountAlgorithmKeyAndSignatureInOrder() throws Exception {
        String hex = lastLine(run("jointServerCert", "-format", "hex", "-pubkey", "0a0b", "-sign", "0c0d"));
        // The b64 arguments carry the same two byte pairs as the hex ones, so both formats must
        // yield the same certificate.
        String b64 = lastLine(run("jointServerCert", "-format", "b64", "-pubkey", "Cgs=", "-sign", "DA0="));
        assertEquals(hex, b64);
        byte[] cert = CommonUtils.decryptBASE64(hex.substring(hex.indexOf(": ") + 2));
        // 12 bytes: count 1, algorithm 1, then key and signature bytes with no length fields
        // between them.
        assertArrayEquals(ByteBuffer.allocate(12).putInt(1).putInt(1).put(new byte[]{10, 11, 12, 13}).array(), cert);
    }

    @Test
    void verifyServerCertMatchesTheDomainInit() throws Exception {
        assertTrue(run("verifyServerCert", "-t", "local", "-k", "1", "-i", "local-init0.json").contains("校验成功"));
    }

    @Test
    void verifyDeviceCheckUsesPkHsmOfTheInitFile() throws Exception {
        assertTrue(run("verifyDeviceCheck", "-t", "local", "-i", "local-init0.json").contains("验签测试 成功 (用设备公钥)"));

        run("init", "-t", "local", "-k", "4", "-model", "1", "-o", "local-init4.json");
        String withoutPkHsm = run("verifyDeviceCheck", "-t", "local", "-i", "local-init4.json");
        assertTrue(withoutPkHsm.contains("转加密数据失败"));
        assertFalse(withoutPkHsm.contains("验签测试"));
    }

    @Test
    void verifyAntDevicePkReencryptsTheKeyItWasGiven() throws Exception {
        String devicePubkey = CommonUtils.encryptBASE64(newRsaPublicKey().getEncoded());
        // antpk is encrypted for PK.HSM of index 1 with the one-time key whose public half is
        // OTPK, so the command can derive the same transport key.
        String antpk = CommonUtils.encryptBASE64(IFAADeviceCert.getEncryptPubkey(
                initResult("local-init0.json").getKeyHSM().getPk(), devicePubkey));

        // the fixed signature belongs to another device, so the flow runs through without error and fails
        String good = run("verifyAntDevicePk", "-t", "local", "-k", "1", "-antpk", antpk, "-otpk", OTPK);
        assertTrue(good.contains("设备公钥正确性 失败"));
        // With no error logged, reencryption and key parsing succeeded, and only the signature
        // comparison failed.
        assertFalse(good.contains("ERROR"));

        String garbage = run("verifyAntDevicePk", "-t", "local", "-k", "1", "-antpk", "garbage", "-otpk", OTPK);
        // "garbage" is not an IV-prefixed ciphertext, so reencryption logs its failure. The
        // command still reports the device key check as failed rather than stopping.
        assertTrue(garbage.contains("转加密设备公钥失败"));
        assertTrue(garbage.contains("设备公钥正确性 失败"));
    }

    @Test
    void aMissingRequiredOptionPrintsTheUsage() throws Exception {
        String output = run("init", "-t", "local", "-k", "5", "-model", "0");
        // Option parsing fails before any key work, and the usage text lists the options.
        assertTrue(output.contains("Option \"-o\" is required"));
        assertTrue(output.contains("-model VAL"));
        // Index 5 stays uninitialised, which shows no key was created before validation.
        assertTrue(run("status", "-t", "local", "-k", "5", "-model", "0").contains("加密机状态 : UNINITIALIZED"));
    }

    private static RSAPublicKey newRsaPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return (RSAPublicKey) generator.generateKeyPair().getPublic();
    }

    private static String lastLine(String output) {
        // Splitting on "\n" and trimming also removes a trailing "\r" from CRLF output.
        String[] lines = output.trim().split("\n");
        return lines[lines.length - 1].trim();
    }
}
