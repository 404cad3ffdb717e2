/*
 * Command-line entry point: the first argument names a command and is matched case-insensitively.
 * It is removed, and the remaining arguments go to the doMain of the matching handler. Too few
 * arguments or an unknown command lead to the help handler.
 */
package com.valmeza.ifaa.hsm;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.args.HelpArgs;
import com.valmeza.ifaa.hsm.implement.args.InitArgs;
import com.valmeza.ifaa.hsm.implement.args.JointIFAAServerCertArgs;
import com.valmeza.ifaa.hsm.implement.args.Pubkey2ifaaFormatArgs;
import com.valmeza.ifaa.hsm.implement.args.SignArgs;
import com.valmeza.ifaa.hsm.implement.args.StatusArgs;
import com.valmeza.ifaa.hsm.implement.args.VerifyAntDevicePkArgs;
import com.valmeza.ifaa.hsm.implement.args.VerifyArgs;
import com.valmeza.ifaa.hsm.implement.args.VerifyDeviceCheckArgs;
import com.valmeza.ifaa.hsm.implement.args.VerifyServerCertArgs;
import com.valmeza.ifaa.hsm.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class Main {
    /**
     * 命令行工具入口
     *
     * @param args 命令
     */
    public static void main(String[] args)  throws Exception{
        // The JVM launcher never passes null, but a direct caller of main could.
        if (args == null) {
            Common.hsmToolsLog.error("INVALID ARGS !!");
            return;
        }

        // At least one parameter after the command is required; for example, "status" alone is
        // rejected and help is shown with a null argument array.
        if (args.length <= 1) {
            Common.hsmToolsLog.error("输入命令错误 !!");
            new HelpArgs().doMain(null);
            return;
        }

        Common.hsmToolsLog.info("执行命令 : " + CommonUtils.strArrToString(args));
        List<String> argsList = new ArrayList<String>();
        // Starts at 1 so the command name itself is not passed to the handler.
        for (int i = 1; i < args.length; i++) {
            argsList.add(args[i]);
        }

        //按命令分派
        if (args[0].compareToIgnoreCase("status") == 0) {
            // argsList has at least one element here, so toArray either fills the one-slot array
            // exactly or allocates a new array sized to the list, with no trailing null.
            new StatusArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("init") == 0) {
            new InitArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("jointServerCert") == 0) {
            new JointIFAAServerCertArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("pubkey2ifaaFormat") == 0) {
            new Pubkey2ifaaFormatArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("sign") == 0) {
            new SignArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("verifyServerCert") == 0) {
            new VerifyServerCertArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("verifyDeviceCheck") == 0) {
            new VerifyDeviceCheckArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("verify") == 0) {
            new VerifyArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("help") == 0) {
            new HelpArgs().doMain(argsList.toArray(new String[1]));
        } else if (args[0].compareToIgnoreCase("verifyAntDevicePk") == 0){
            new VerifyAntDevicePkArgs().doMain(argsList.toArray(new String[1]));
        } else{
            // The unknown command name has already been removed, so help receives only the
            // arguments that followed it.
            Common.hsmToolsLog.error("不支持命令 : " + args[0]);
            new HelpArgs().doMain(argsList.toArray(new String[1]));
        }
    }
}
