/*
 * Tests the HSM's verify call by first signing a fixed text with the chosen key group and
 * algorithm. It then asks the same manager to verify that signature over the same bytes. Signing
 * must succeed first: a null Base64 form of the signature stops the command before verify runs.
 * Results go to the log; help prints an example and the generated usage.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.utils.CommonUtils;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VerifyArgs {

    @Option(
            name = "-t",
            usage = "命令目标，可以是如下值: local    tp",
            required = true
    )
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.TP;

    @Option(
            name = "-k",
            usage = "传入的keyID , 一个 int 值, 要求 keyID >= 1 && keyID < 64",
            required = true
    )
    public String keyID = "1";

    /**
     * args4j converts the value to int, so a non-numeric -algorithm fails in parseArgument; the
     * usage text gives 1 for RSA2048 and 2 for ECC256.
     */
    @Option(
            name = "-algorithm",
            usage = "指定签名算法: 1. RSA2048 , 2. ECC256",
            required = true
    )
    public int algorithm = 1;

    @Option(
            name = "-config",
            usage = "配置文件地址, String",
            required = false
    )
    public String configPath = null;


    public void doMain(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            // sign and verify each call getBytes on this same text, so both see identical
            // default-charset bytes.
            String content = "hello world";

            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);

            Common.hsmToolsLog.debug("获取签名数据");

            byte[] signature = ifaaHsmManager.sign(keyID, algorithm, content.getBytes());

            // The Base64 form serves only the debug log and the null check; verify receives the
            // raw signature bytes.
            String signBase64 = CommonUtils.encryptBASE64(signature);

            Common.hsmToolsLog.debug("signBase64 is : " + signBase64);

            if (signBase64 == null) {
                Common.hsmToolsLog.error("签名失败 !!");
                return;
            }

            // keyID and algorithm come from the same fields used for signing above, so the check
            // always targets the key group that produced the signature.
            boolean verifyResult = ifaaHsmManager.verify(keyID, algorithm, signature, content.getBytes());


            if (verifyResult) {
                Common.hsmToolsLog.info("验签测试 成功 :)");

            } else {

                Common.hsmToolsLog.info("验签测试 失败 :(");
            }


        } catch (CmdLineException e) {
            Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
            Common.hsmToolsLog.error(e.getMessage());

            e.printStackTrace();

            parser.printUsage(System.err);
        }
    }


    public void help() {

        System.out.println("测试项 ： 测试验签接口");

        System.out.println("如 : java -jar HSM-Tools.jar Verify -t [ all ] -k 1 -algorithm [1|2]");
        System.out.println();


        CmdLineParser parser = new CmdLineParser(this);

        parser.printUsage(System.out);
        System.out.println();


        System.out.println("此命令的作用是测试加密机在验签接口，命令信息解释如下：");
        System.out.println("   -t 必填，指定命令所支持的实现类型，此命令知错所有实现\n" +
                "   -k 必填，指定签名公钥的 keyID" +
                "   -algorithm 必填，指定签名公钥的算法 : 1. RSA2048 , 2. ECC256");


    }

}
