/*
 * Authenticates a user with a RADIUS Access-Request built from the RADIUS settings in
 * SystemConfig, sending the password as PAP or CHAP according to the configured method. login
 * returns STATUS_SUCCESS only on Access-Accept. A reject, a challenge, an unknown reply or any
 * exception gives STATUS_FAILURE.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.radius.RadiusAttribute;
import com.zaldavex.radius.RadiusClient;
import com.zaldavex.radius.RadiusPacket;
import com.zaldavex.radius.chap.ChapUtil;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.authconfig.RadiusConfig;

import java.util.Iterator;

public class RadiusLogin implements Authenticator{
    private String userName;
    private String password;
    
    public int login(String username,String password){

        try {
            RadiusConfig radiusConfig = SystemConfig.getAuthentication().getRadiusConfig();

            // Check parameters
            if(!(radiusConfig.isEnabled()) || (radiusConfig.getServer() == null) || (radiusConfig.getSharedSecret() == null)){
                return STATUS_FAILURE;
            }

            // Communicate with Radius server
            RadiusClient rc = new RadiusClient(radiusConfig.getServer(),radiusConfig.getPort(),1813,radiusConfig.getSharedSecret());
            // Packet code 1 is Access-Request and attribute 1 is User-Name, encoded with the
            // platform default charset.
            RadiusPacket accessRequest =  new RadiusPacket(1);
            accessRequest.setAttribute(new RadiusAttribute(1,username.getBytes()));

            // Any method other than chap, compared case-insensitively, sends PAP; a null method
            // throws and is caught as a failure.
            if(radiusConfig.getAuthenticationMethod().equalsIgnoreCase("chap")){
                ChapUtil generator = new ChapUtil();
                // The same fresh 16-byte challenge feeds the CHAP response and is sent as
                // attribute 60, CHAP-Challenge, so the server can recompute the response.
                byte[] challenge = generator.getNextBytes(16);

                accessRequest.setAttribute(new RadiusAttribute(3,RadiusLogin.buildChapPassword(password,challenge,generator)));
                accessRequest.setAttribute(new RadiusAttribute(60,challenge));
            }
            else{
                // Attribute 2 is User-Password, filled with the password's raw bytes.
                accessRequest.setAttribute(new RadiusAttribute(2,password.getBytes()));
            }

            RadiusPacket isResponse = rc.authenticate(accessRequest);

            // Code 2 (Access-Accept) and code 3 (Access-Reject) return at once. Code 11
            // (Access-Challenge) only logs its Reply-Message, attribute 18, and then falls out of
            // the switch to the failure return.
            switch(isResponse.getPacketType()){
                case 2:  {
                        if(DebugScheme.isDebugEnabled()){
                            printAttributes(isResponse);
                        }
                        return STATUS_SUCCESS;
                    }
                case 3:  {
                        if(DebugScheme.isDebugEnabled()){
                            printAttributes(isResponse);
                        }

                        return STATUS_FAILURE;
                    }
                case 11: if(DebugScheme.isDebugEnabled()){
                        String message = new String(isResponse.getAttribute(18).getValue());

                        System.out.println("Whoa, what kind of RadiusPacket is this," + isResponse.getPacketType());
                        System.out.println(message);
                    }
            }

            if(DebugScheme.isDebugEnabled()){
                System.out.println("Whoa, what kind of RadiusPacket is this," + isResponse.getPacketType());
            }
        }
        catch (Exception e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }
        }

        return STATUS_FAILURE;
    }

    public String getUserName(){
        return userName;
    }

    public String getPassword(){
        return password;
    }

    // CHAP password: identifier byte followed by the 16-byte response
    private static byte[] buildChapPassword(String password,byte[] challenge,ChapUtil generator){
        // The same identifier goes into the hash and into byte 0, so the server hashes with the
        // identifier it reads. A response shorter than 16 bytes makes arraycopy throw, and login
        // turns that into a failure.
        byte id = generator.getNextIdentifier();
        byte[] encryptedPassword = ChapUtil.chapEncrypt(id,password.getBytes(),challenge);
        byte[] 	chapPassword = new byte[17];

        chapPassword[0] = id;
        System.arraycopy(encryptedPassword,0,chapPassword,1,16);
        return chapPassword;
    }

    private static void printAttributes(RadiusPacket isResponse) {
        Iterator iterator = isResponse.getAttributes().iterator();

        System.out.println("Response Packet Attributes");
        System.out.println("\tType\tValue");
        while(iterator.hasNext()){
            RadiusAttribute attribute = (RadiusAttribute)iterator.next();

            // Values are decoded as text with the default charset, so binary attributes print
            // unreadable.
            System.out.println("\t" + attribute.getType() + "\t" + new String(attribute.getValue()));
        }
    }
}
