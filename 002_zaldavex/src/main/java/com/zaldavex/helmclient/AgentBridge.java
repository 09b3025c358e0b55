/*
 * Unpacks a helper executable and a native library from the class path into a folder under the
 * user's home, then runs that executable as a child process, either to list a USB key's details or
 * to sign a challenge with a PIN. prepareAgent has to run before listDevices or signChallenge,
 * because both start agent.exe from that folder. ServerLogin calls prepareAgent and then
 * listDevices, and PasswordDialog calls signChallenge. Each call reports its outcome as the
 * child's exit code and writes the child's text output into the caller's array.
 */
package com.zaldavex.helmclient;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vpnclient.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AgentBridge {
    
    /**
     * These are negative result codes. This class returns only ERR_IO itself. The other codes are
     * matched against the agent's exit code, as PasswordDialog.onOk does for ERR_LOCKED and
     * ERR_WRONG_PIN.
     */
    public static final int ERR_NO_DEVICE = -1;
    public static final int ERR_WRONG_PIN = -2;
    public static final int ERR_LOCKED    = -3;
    public static final int ERR_PROCESS   = -4;
    public static final int ERR_IO        = -5;
    
    /**
     * The folder is user home, then Application Data, then zaldavex. It is fixed once, when the
     * class loads.
     */
    private static final String AGENT_DIR = new StringBuffer()
        .append(System.getProperty("user.home"))
        .append(File.separator).append("Application Data")
        .append(File.separator).append("zaldavex")
        .toString();
    
    private String cachedValue;
    
    /**
     * 释放agent程序和CebcApiW.dll到用户目录下 
     * @throws IOException
     */
    public static void prepareAgent() throws IOException {
        // A folder that already exists is left as it is. The IOException is thrown only when the
        // folder is missing and mkdirs fails.
        File agentDir = new File(AGENT_DIR);
        if (!agentDir.exists() && !agentDir.mkdirs()) {
            System.out.println("Can't preparedAgent, create folder failed!");
            throw new IOException(Messages.clientInitFailed);
        }
        
        // The file is copied only when it is absent, so a file already in the folder is never
        // overwritten.
        File agent = new File(AGENT_DIR, "agent.exe");
        if (!agent.exists()) {
            InputStream in = null;
            FileOutputStream out = null;
            // done becomes true only after the whole resource has been copied. On any exception
            // the finally block deletes the partly written file, so the next call copies it again,
            // and the exception still reaches the caller.
            boolean done = false;
            try {
                in = HelmClient.class.getResourceAsStream("agent.exe");
                out = new FileOutputStream(agent);
                IoHelper.transferData(in, out);
                done = true;
            } finally {
                IoHelper.closeInputStream(in);
                IoHelper.closeOutputStream(out);
                if (!done) {
                    agent.delete();
                }
            }
        }
        
        // The library goes through the same copy steps, with the same rule of copying only when
        // absent and deleting on failure.
        File dll = new File(AGENT_DIR, "CebcApiW.dll");
        if (!dll.exists()) {
            InputStream in = null;
            FileOutputStream out = null;
            boolean done = false;
            try {
                in = HelmClient.class.getResourceAsStream("CebcApiW.dll");
                out = new FileOutputStream(dll);
                IoHelper.transferData(in, out);
                done = true;
            } finally {
                IoHelper.closeInputStream(in);
                IoHelper.closeOutputStream(out);
                if (!done) {
                    dll.delete();
                }
            }
        }
    }
    
    /**
     * 通过agent列出USB Key的信息, 读出的三行依次写入values
     * @return agent进程的退出码, 出错时为ERR_IO
     */
    public static int listDevices(String[] values) {
        // Runs "agent.exe -list" and decodes its output as GBK. The first three lines go into
        // values[0..2], so values needs at least three slots, and a line missing at the end of the
        // stream is stored as null. The exit code is returned only after the stream is closed;
        // either exception is printed and turned into ERR_IO.
        try {
            // 创建Agent进程
            Process process = Runtime.getRuntime().exec(new String[] {
                    new StringBuffer().append(AGENT_DIR).append(File.separator).append("agent.exe").toString(),
                    "-list"});
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "GBK"));
            values[0] = in.readLine();
            values[1] = in.readLine();
            values[2] = in.readLine();
            in.close();
            // 等待进程
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ERR_IO;
    }
    
    /**
     * 通过agent签名Challenge, 成功时签名写入values[0]
     * @return agent进程的退出码, 出错时为ERR_IO
     */
    public static int signChallenge(String challenge, String pin, String[] values) {
        // The challenge and PIN are passed as separate entries of the exec array, so each reaches
        // the agent as a single argument.
        try {
            // 创建Agent进程
            Process process = Runtime.getRuntime().exec(new String[] {
                    new StringBuffer().append(AGENT_DIR).append(File.separator).append("agent.exe").toString(),
                    "-sign", challenge, pin});
            InputStream in = process.getInputStream();
            // The output is read to the end before waitFor, so the child cannot stall on a full
            // pipe. It is decoded with the platform default charset, not GBK, and nothing is
            // trimmed, so a trailing line break becomes part of the signature.
            String value = new String(IoHelper.readFully(in));
            in.close();
            // 等待进程
            int res = process.waitFor();
            // values[0] is written only on exit code 0. On any other code it keeps whatever the
            // caller put there.
            if (res == 0) {
                values[0] = value;
            }
            return res;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ERR_IO;
    }
    
}
