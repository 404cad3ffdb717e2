/*
 * Prints usage help for one command of the HSM tool. doMain takes the first argument as the
 * command name and hands it to showHelp, which matches it without regard to case and calls a
 * helper for that command. Each helper prints a banner title, then creates that command's args
 * object and calls its help(), so the option table and the detailed text come from the command
 * class itself. A name that matches no branch gets an error line and a numbered list of command
 * names.
 */
package com.valmeza.ifaa.hsm.implement.args;

// 帮助信息
public class HelpArgs {

    public HelpArgs() {
    }

    /**
     * Entry point for the help command; args holds the words after it, so for "help init" args is
     * {"init"}. A null or empty array only prints a prompt and returns.
     */
    public void doMain(String[] args){
        if(null == args || args.length == 0){
            System.out.println("请输入具体的命令, 如 : help init");
            return;
        }

        // Only the first word is used; any further words are ignored.
        String name = args[0];
        showHelp(name);
    }

    /**
     * Dispatches by command name; name must not be null, since equalsIgnoreCase is called on it.
     * "INIT", "Init" and "init" all reach helpInit.
     */
    public void showHelp(String name){
        if(name.equalsIgnoreCase("init")){
            helpInit();
        } else if (name.equalsIgnoreCase("status") ) {
            helpStatus();
        } else if (name.equalsIgnoreCase("sign") ){
            helpSign();
        } else if (name.equalsIgnoreCase("VerifyServerCert") ) {
            helpVerifyServerCert();
        } else if (name.equalsIgnoreCase("verifyDeviceCheck") ) {
            helpVerifyDeviceCheck();
        } else if (name.equalsIgnoreCase("Verify") ) {
            helpVerify();
        } else if (name.equalsIgnoreCase("pubkey2ifaaFormat") ) {
            helpPubkey2ifaaFormat();
        } else if (name.equalsIgnoreCase("jointServerCert") ) {
            helpJointServerCert();
        } else if (name.equalsIgnoreCase("verifyAntDevicePk") ) {
            helpVerifyAntDevicePk();
        } else{
          // Fallback for a name with no matching branch: prints the rejected name, then a numbered
          // list of command names.
          System.out.println("错误不支持命令 : " + name);
          System.out.println("当前支持的命令有: " +
                "\n\t1. init " +
                "\n\t2. status " +
                "\n\t3. GenDeviceCerts" +
                "\n\t4. update" +
                "\n\t5. sign" +
                "\n\t6. VerifyServerCert" +
                "\n\t7. verifyDeviceCheck" +
                "\n\t8. Verify" +
                "\n\t9. pubkey2ifaaFormat" +
                "\n\t10. jointServerCert" +
                "\n\t11. verifyAntDevicePk" +
                "\n");
        }
    }

    public void helpInit(){
        System.out.print("\n\n");
        System.out.println("************************************** 初始化设备 **************************************");
        System.out.print("\n\n");

        // A new InitArgs is built because its help() passes itself to an args4j CmdLineParser,
        // which reads that instance's @Option annotations to print the option table; every helper
        // below follows the same pattern with its own command class.
        InitArgs initArgs = new InitArgs();
        initArgs.help();
    }

    public void helpStatus(){
        System.out.print("\n\n");
        System.out.println("************************************** 查询设备的初始化状态 **************************************");
        System.out.print("\n\n");

        StatusArgs status = new StatusArgs();
        status.help();
    }

    public void helpSign(){
        System.out.print("\n\n");
        System.out.println("************************************** 测试项 ： 签名测试 **************************************");
        System.out.print("\n\n");
        SignArgs signArgs = new SignArgs();
        signArgs.help();
    }

    public void helpVerifyServerCert(){
        System.out.print("\n\n");
        System.out.println("************************************** 测试项 ： 验证服务器二级证书测试 **************************************");
        System.out.print("\n\n");
        VerifyServerCertArgs verifyServerCertArgs = new VerifyServerCertArgs();
        verifyServerCertArgs.help();
    }

    public void helpVerifyDeviceCheck(){
        System.out.print("\n\n");
        System.out.println("************************************** 测试项 ： 验签测试(公钥指定为MK.SHM加密后的设备公钥) **************************************");
        System.out.print("\n\n");
        VerifyDeviceCheckArgs verifyDeviceCheckArgs = new VerifyDeviceCheckArgs();
        verifyDeviceCheckArgs.help();
    }

    public void helpVerify(){
        System.out.print("\n\n");
        System.out.println("************************************** 测试项 ： 验签测试 **************************************");
        System.out.print("\n\n");
        VerifyArgs verifyArgs = new VerifyArgs();
        verifyArgs.help();
    }

    public void helpPubkey2ifaaFormat(){
        System.out.print("\n\n");
        System.out.println("************************************** 把公钥转换成 ifaa 自定义格式 **************************************");
        System.out.print("\n\n");
        Pubkey2ifaaFormatArgs args = new Pubkey2ifaaFormatArgs();
        args.help();
    }
    public void helpJointServerCert(){
        System.out.print("\n\n");
        System.out.println("************************************** 拼接ifaa服务器证书 **************************************");
        System.out.print("\n\n");
        JointIFAAServerCertArgs args = new JointIFAAServerCertArgs();
        args.help();
    }

    public void helpVerifyAntDevicePk(){
        System.out.print("\n\n");
        System.out.println("************************************** 测试项 ： 验证蚂蚁传递的设备公钥 **************************************");
        System.out.print("\n\n");
        VerifyAntDevicePkArgs args = new VerifyAntDevicePkArgs();
        args.help();
    }

}
