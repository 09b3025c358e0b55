package com.zaldavex.vpn;

public class VcMsg_cn extends Messages {
    public VcMsg_cn() {

        messageText1 = "安装Example Networks 网络适配器失败!";
        msgLoginFailed = "连接超时!";
        messageText2 = "登录失败!";
        messageText3 = "用户 ID 不能为空!";
        messageText4 = "口令 不能为空!";
        messageText5 = "登录局域网";
        messageText6 = "错误";
        msgConnected = "Vpn 启动";
        messageText7 = "用户 ID:";
        messageText8 = "口令: ";
        messageText9 = "确定";
        messageText10 = "取消";

        messageText11 = "与服务器联接配置失败!";
        messageText12 = "虚拟服务器启动!";
        messageText13 = "应用端口冲突, 请设置新端口!";
        messageText14 = "请使用IP地址 ";
        messageText15 = " 访问您的应用!";
        messageText16 = "您的应用准备运行!";
        messageText17 = "客户端映射: ";

        messageText18 = "客户端初始化失败!";
        msgInitial = "当使用您的Client/Server应用时, 不要关闭这个窗口!";
    }
}
