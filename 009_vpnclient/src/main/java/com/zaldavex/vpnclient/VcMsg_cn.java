/*
 * Fills the message fields inherited from Messages with Chinese text. It sets the same fields as
 * VcMsg_en, so every message has a value in both languages.
 */
package com.zaldavex.vpnclient;

public class VcMsg_cn extends Messages
{
    public VcMsg_cn() 
    {
      adapterInstallFailed = "安装Contoso 网络适配器失败!";
      connectionTimeout = "连接超时!";
      authenticationFailed = "登录失败!";
      userNameEmpty = "用户 ID 不能为空!";
      passwordEmpty = "口令 不能为空!";
      logonNetwork = "登录局域网";
      errorTitle = "错误";
      vpnStarted = "Vpn 启动";
      userIdLabel = "用户 ID:";
      passwordLabel = "口令: ";
      okLabel = "确定";
      cancelLabel = "取消";
      serverSetupFailed = "与服务器联接配置失败!";
      virtualServerStarted = "虚拟服务器启动!";
      portConflictMessage = "应用端口冲突, 请设置新端口!";
      useAddressPrefix = "请使用IP地址 ";
      // VpnManager.connect places the bound IP address between this prefix and this suffix.
      useAddressSuffix = " 访问您的应用!";
      applicationReady = "您的应用准备运行!";
      clientMapping = "客户端映射: ";
      clientInitFailed = "客户端初始化失败!";
      keepWindowOpen = "当使用您的Client/Server应用时, 不要关闭这个窗口!";
    }
}
