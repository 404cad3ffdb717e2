/*
 * Parses the sign command's options into this object's annotated fields, then has the HSM manager
 * for the chosen target sign a fixed text. It reports the signature as Base64. The parser writes
 * into this same object, so parseArgument must run before any field is read; help only prints the
 * example, the generated usage and the option notes.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.MyFile;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class SignArgs {

    /**
     * The option is required, so parseArgument throws when -t is missing; this default only
     * matters to code that reads the field without parsing.
     */
    @Option(
            name = "-t",
            usage = "命令目标，可以是如下值: local    tp",
            required = true
    )
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.TP;

    @Option(
            name = "-k",
            usage = "传入的keyID , 一个 int 值, 要求 keyID>=1 && keyID < 64",
            required = true
    )
    public String keyID = "1";


    @Option(
            name = "-o",
            usage = "签名数据输出路径文件路径, String",
            required = false
    )
    public String outputPath = null;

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

            // The signed payload is this fixed text, turned into bytes with the platform's default
            // charset by getBytes.
            String content = "hello world";

            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);

            byte[] signature = ifaaHsmManager.sign(keyID , algorithm, content.getBytes());

            String signatureBase64 = CommonUtils.encryptBASE64(signature);

            // A null Base64 string ends the command after the failure log, so nothing is written
            // to the output file.
            if (signatureBase64 == null) {
               Common.hsmToolsLog.info("签名操作失败:(");
                return;
            }

            Common.hsmToolsLog.info("签名操作成功, signatureBase64 is : " + signatureBase64);

            // Without -o the signature reaches only the log, followed by an error entry.
            if (outputPath != null) {
                MyFile.save(outputPath, signatureBase64);
            } else {
               Common.hsmToolsLog.error("签名数据没有保存, outputPath == null");
            }

        } catch (Exception e) {
           // Any exception, whether from parsing, the manager or saving the file, lands here and
           // is answered with its message and the full usage on standard error.
           Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");

           Common.hsmToolsLog.error(e.getMessage());

            parser.printUsage(System.err);
        }
    }


    public void help() {

        System.out.println("测试项 ： 签名测试 ");

        System.out.println("如 : java -jar HSM-tools.jar sign -t [ all ] -k 1 -algorithm 1 -o signatureData");
        System.out.println();

        CmdLineParser parser = new CmdLineParser(this);

        parser.printUsage(System.out);
        System.out.println();

        System.out.println("命令的作用是测试加密机的签名接口，进行签名的前提是加密机已经正常初始化了, 传入参数详细解释如下：");
        System.out.println("   -k 必填，密钥组 ID，要求 keyID>=1 && keyID < 64 \n" +
                "   -t 必填，指定命令所支持的实现类型，此命令仅支持所有的实现实现\n" +
                "   -algorithm 必填，指定签名算法: 1. RSA2048 , 2. ECC256\n" +
                "   -o 可选，数据输出的文件路径，输出数据为签名数据的base64 字符串");
    }

}
