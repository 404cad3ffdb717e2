/*
 * Tests the tp target of the command-line tool against a freshly initialized SoftHSM2 token,
 * driving each command through MainTest.run and checking its returned text for expected messages.
 * Before any test, freshToken wipes and recreates the token directory, writes softhsm2.conf
 * pointing at it, and creates a token with softhsm2-util. The tests run in a fixed order: the
 * failure cases first, then init followed by status and the verification commands, which read the
 * tp-init.json that init wrote.
 */
package com.valmeza.ifaa.hsm.implement.tp;

import static com.valmeza.ifaa.hsm.MainTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tp target on a fresh SoftHSM2 token. The test JVM gets SOFTHSM2_CONF=target/softhsm2.conf from the
 * build; the token directory beside it is made anew here, before the PKCS#11 library is loaded.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IfaaHsmManagerTPImplTest {

    /**
     * Relative to the working directory; the wrong-pin test copies this file with a different pin.
     */
    static final String CONFIG = "../src/main/config/softhsm2-hsm.properties";

    @BeforeAll
    static void freshToken() throws Exception {
        Path tokens = Paths.get("softhsm2-tokens").toAbsolutePath();
        if (Files.exists(tokens)) {
            try (Stream<Path> files = Files.walk(tokens)) {
                // Reverse order visits children before their parent directory, so each directory
                // is already empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(tokens);
        // The absolute token path is written so the library finds the token wherever it resolves
        // the config from.
        Files.writeString(Paths.get("softhsm2.conf"),
                "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        Process process = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ifaa",
                "--pin", "123456", "--so-pin", "12345678").redirectErrorStream(true)
                .redirectOutput(new File("softhsm2-init.log")).start();
        // A non-zero exit aborts every test, as there is no usable token; the tool's output goes
        // to softhsm2-init.log.
        assertEquals(0, process.waitFor());
    }

    // First: SunPKCS11 skips the login once the library has a logged-in session in this JVM.
    @Test
    @Order(1)
    void aMissingConfigOrAWrongPinFailsWithoutAStackTrace() throws Exception {
        // Without -config the tool cannot connect, so only the failure messages are expected.
        String noConfig = run("init", "-t", "tp", "-k", "1", "-model", "1", "-o", "tp-none.json");
        assertTrue(noConfig.contains("连接加密机失败"));
        assertTrue(noConfig.contains("初始化失败"));

        Files.writeString(Paths.get("tp-wrong-pin.properties"),
                Files.readString(Paths.get(CONFIG)).replace("pin = 123456", "pin = 654321"));
        String wrongPin = run("init", "-t", "tp", "-config", "tp-wrong-pin.properties", "-k", "1", "-model", "1",
                "-o", "tp-none.json");
        assertTrue(wrongPin.contains("连接加密机失败"));
        assertTrue(wrongPin.contains("初始化失败"));
        // A tab followed by "at " marks a stack frame, so this confirms the failure is reported as
        // messages only.
        assertFalse(wrongPin.contains("\tat "));
        assertFalse(Files.exists(Paths.get("tp-none.json")));
    }

    @Test
    @Order(2)
    void keysLiveInTheTokenAndServeEveryJob() throws Exception {
        assertTrue(run("status", "-t", "tp", "-config", CONFIG, "-k", "1", "-model", "0").contains("UNINITIALIZED"));
        // Its tp-init.json output is the input for verifyServerCert and verifyDeviceCheck below.
        run("init", "-t", "tp", "-config", CONFIG, "-k", "1", "-model", "0", "-o", "tp-init.json");
        // a new provider and key store find the keys by alias in the token
        assertTrue(run("status", "-t", "tp", "-config", CONFIG, "-k", "1", "-model", "0").contains("加密机状态 : INITIALIZED"));

        assertTrue(run("verify", "-t", "tp", "-config", CONFIG, "-k", "1", "-algorithm", "1").contains("验签测试 成功"));
        assertTrue(run("verify", "-t", "tp", "-config", CONFIG, "-k", "1", "-algorithm", "2").contains("验签测试 成功"));
        assertTrue(run("verifyServerCert", "-t", "tp", "-config", CONFIG, "-k", "1", "-i", "tp-init.json").contains("校验成功"));
        // ECDH with SK.HSM inside the token, then MK.HSM
        assertTrue(run("verifyDeviceCheck", "-t", "tp", "-config", CONFIG, "-i", "tp-init.json").contains("验签测试 成功 (用设备公钥)"));
    }
}
