/*
 * Parses the status command's options into this object and asks the HSM manager for the selected
 * target to check one key group in the given initialisation mode. It then hands the returned
 * status to Common.checkStatus. help prints an example, the generated usage and the option
 * meanings without parsing anything.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class StatusArgs {

    @Option(
            name = "-t",
            usage = "命令目标，可以是如下值: local    tp",
            required = true
    )
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.TP; // 指定命令的作用类型

    /**
     * The 1 to 63 range in the usage text is not checked in this class; the string goes to the
     * manager as typed.
     */
    @Option(
            name = "-k",
            usage = "传入的keyID , 一个 int 值 keyID>=1 && keyID<64",
            required = true
    )
    public String keyID = "1";

    @Option(
            name = "-config",
            usage = "配置文件地址, String",
            required = false
    )
    public String configPath = null;

    /**
     * Kept as a string and passed on unparsed; the usage text gives 0 for in-domain and 1 for
     * mixed.
     */
    @Option(
        name = "-model",
        usage = "初始化模式 0 代表域内 1代表混合, String",
        required = true
)
    public String model = null;



    public void doMain(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);

            Common.HSMSTATUS hsmStatus = ifaaHsmManager.checkHsmStatus(keyID, model);

            // This method only forwards the status; how it is reported is decided by
            // Common.checkStatus.
            Common.checkStatus(hsmStatus);
        } catch (Exception e) {
           // Parse errors and any failure in the manager calls end here, with the stack trace and
           // usage written to standard error.
           Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");

           Common.hsmToolsLog.error(e.getMessage());

            e.printStackTrace();
            parser.printUsage(System.err);

        }

    }


    public void help() {

        System.out.println("检查设备状态 : ");
        System.out.println("如 :  java -jar HSM-tools.jar status -t [ all ] -k 1 -model 0 ");
        System.out.println();

        CmdLineParser parser = new CmdLineParser(this);

        parser.printUsage(System.out);
        System.out.println();

        System.out.println("返回的 HSMSTATUS 枚举数据\n");
        System.out.println("传入参数说明 : ");
        System.out.println("\t-t  必填，指定加密机的类型，支持所有类型。\n\t" +
                                 "-k 必填，加密机密钥组 ID，要求 keyID>=1 && keyID < 64 \n\t" +
                                 "-model 必填，初始化模式 ： 0 域内，1 混合 \n");

    }

}
